package ru.talmefen.tadriver.nonmarket;

/**
 * Keeps the last lines added; once full, each new line drops the oldest.
 */
public class RingStringBuffer {
    private final String[] lines;
    private int next;
    private int count;

    public RingStringBuffer(int size) {
        lines = new String[size];
    }

    public synchronized void add(String line) {
        lines[next] = line;
        next = (next + 1) % lines.length;
        if (count < lines.length) count++;
    }

    /**
     * The kept lines, oldest first, one per line.
     */
    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(lines[(next - count + i + lines.length) % lines.length]).append("\n");
        }
        return result.toString();
    }
}
