// Stand-in for Minecraft's MutableComponent: a text part with appended siblings. A translated
// part looks its key up in Language (else the fallback, else the key) and fills %s and %1$s.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args.clone();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            String format = Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key)
                    : text != null ? text : key;
            out.append(format(format, args));
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** Fills %s (next argument), %N$s (argument N) and %% in a translation. */
    static String format(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) {
                end++;
            }
            int index;
            if (end > i + 1 && end + 1 < format.length() && format.charAt(end) == '$' && format.charAt(end + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, end)) - 1;
                i = end + 1;
            } else if (format.charAt(i + 1) == 's') {
                index = next++;
                i++;
            } else if (format.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            } else {
                // Minecraft rejects any % sequence other than %s, %N$s and %%, and then shows the
                // whole translation unformatted; this stub keeps the stray % and goes on.
                out.append(c);
                continue;
            }
            // Minecraft also shows the whole translation unformatted when an argument index is out
            // of range; here a missing argument just becomes empty.
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
