// Stand-in for the team repository server's string query field (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

import java.util.regex.Pattern;

/**
 * LIKE as in SQL: '%' any run, '_' one character, and the escape character makes the next one literal.
 */
public interface IStringField extends IField {

    default IPredicate _like(Object operand, char escape) {
        return like(operand, escape, 0);
    }

    default IPredicate _ignoreCaseLike(Object operand, char escape) {
        return like(operand, escape, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private IPredicate like(Object operand, char escape, int flags) {
        return (item, arguments) -> {
            Object value = valueOf(item);
            Object pattern = IField.resolve(operand, arguments);
            return value != null && pattern != null && toRegex(pattern.toString(), escape, flags).matcher(value.toString()).matches();
        };
    }

    static Pattern toRegex(String like, char escape, int flags) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == escape && i + 1 < like.length())
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            else if (c == '%')
                regex.append(".*"); //$NON-NLS-1$
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), flags | Pattern.DOTALL);
    }
}
