/*
 * Tests a package name against one rule: a '*' at the start, the end or both picks suffix, prefix
 * or substring matching on the rest of the rule, and a rule with no '*' needs an exact match.
 */
package com.velvolin.vpn.util;

/**
 * 包名规则匹配：规则为包名，可在开头或结尾带 '*' 通配符
 */
public class PackageMatcher {

    public static boolean match(String rule, String packageName) {
        boolean head = rule.startsWith("*");
        // The length check keeps a lone "*" from counting at both ends. It then acts as a head
        // wildcard with an empty core, and since endsWith("") is true it matches every name.
        boolean tail = rule.endsWith("*") && rule.length() > 1;
        String core = rule.substring(head ? 1 : 0, tail ? rule.length() - 1 : rule.length());
        if (head && tail) {
            return packageName.contains(core);
        } else if (head) {
            return packageName.endsWith(core);
        } else if (tail) {
            return packageName.startsWith(core);
        }
        return packageName.equals(core);
    }
}
