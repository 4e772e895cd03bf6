package ir.qualalix.app.twa;

final class NativeUnreadCount {
    private NativeUnreadCount() {}

    /**
     * Returns -1 for missing, non-numeric or negative input and caps counts at 9999.
     */
    static int parse(String value) {
        if (value == null || value.isEmpty()) return -1;
        try {
            int count = Integer.parseInt(value);
            return count < 0 ? -1 : Math.min(9999, count);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
