/*
 * Derives the profile suffix used in folder names, preference names and content addresses from the
 * bound and current account names.
 */
package dev.sellero.friends;

final class ProfileKey {
    static String scope(String bound, String current) {
        if (bound.isEmpty() || bound.equals(current)) return "";
        if (current.isEmpty()) return "_signed_out";
        if (!current.matches("[A-Za-z0-9_-]{3,32}")) throw new IllegalArgumentException("账号格式无效");
        StringBuilder key = new StringBuilder("_user_");
        // Each character is replaced by its hex code, so ab1 gives _user_616231.
        for (char letter : current.toCharArray()) key.append(Integer.toHexString(letter));
        return key.toString();
    }
}
