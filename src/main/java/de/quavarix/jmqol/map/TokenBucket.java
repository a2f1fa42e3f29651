/*
 * Limits actions to rate per second using nanosecond timestamps, starting with a full bucket of
 * rate tokens.
 */
package de.quavarix.jmqol.map;

public final class TokenBucket {
    private final double rate;
    private double tokens;
    private long last;

    public TokenBucket(int rate,long now){
        this.rate=rate; this.tokens=rate; this.last=now;
    }

    public boolean take(long now){
        // A clock that goes backwards adds no tokens and never moves last back.
        long elapsed=Math.max(0,now-last);
        tokens=Math.min(rate,tokens+(elapsed/1_000_000_000.0)*rate);
        last=Math.max(last,now);
        if(tokens<1)return false;
        tokens-=1;
        return true;
    }
}
