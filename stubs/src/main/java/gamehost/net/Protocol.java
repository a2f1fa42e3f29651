// Game stand-in: the host's own channels between a client and the server (beside the mods'
// payloads, whose channel is the payload type id and whose body is its codec's bytes). Bodies are
// written with FriendlyByteBuf in the order given here.
package gamehost.net;

public final class Protocol {
    /** c->s on connect: utf name. The server answers WELCOME, then POSITION and CHUNKs. */
    public static final String JOIN = "host:join";
    /** s->c: uuid player id, utf name, varint permission level. */
    public static final String WELCOME = "host:welcome";
    /**
     * Both ways: varint count, then each payload channel id (utf) that side has a receiver for
     * (Fabric's channel registration; canSend checks the peer's list). The client sends its list
     * right after JOIN; the server answers with its own.
     */
    public static final String REGISTER = "host:register";
    /** c->s: utf command line without the leading '/', run as the player. */
    public static final String COMMAND = "host:command";
    /** s->c: utf text, boolean overlay (true: action bar). The client prints it. */
    public static final String MESSAGE = "host:message";
    /** c->s: double x, y, z: the player moves (typed line {@code tp}). */
    public static final String MOVE = "host:move";
    /**
     * s->c: utf dimension id, int minY, int height, double coordinateScale, double x, y, z,
     * double borderCenterX, borderCenterZ, borderSize: where the player is and that level's shape.
     */
    public static final String POSITION = "host:position";
    /**
     * s->c: utf dimension id, int chunkX, int chunkZ, then 256 varint surface heights (index z * 16 + x, each the
     * first air block above the ground, e.g. getBaseHeight), then 16 utf biome ids (index quartZ * 4 + quartX, each
     * the biome source's biome at the quart of that column's surface block): a chunk was sent to the player. The
     * client's look ray hits these blocks.
     */
    public static final String CHUNK = "host:chunk";
    /** s->c: varint count, then each player: uuid, utf name, utf team ("" for none). */
    public static final String PLAYERS = "host:players";
    /** s->c: varint permission level (after {@code op}). */
    public static final String PERMISSION = "host:permission";
    /** c->s: the client leaves. */
    public static final String LEAVE = "host:leave";

    /** The client's end of its connection, set by the client when it joins (null on a dedicated server). */
    public static volatile Wire client;

    private Protocol() {
    }
}
