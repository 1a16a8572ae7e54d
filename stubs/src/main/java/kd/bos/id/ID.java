// Stand-in for the host's id service: unique long and text keys.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
