package kd.bos.entity.earlywarn.kit;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {macro} placeholders of a template with what the resolver gives for each macro name; a macro the
 * resolver gives null for stays as it is.
 */
public class StringTemplateParser {
    /**
     * A macro name holds no braces. In "{{a}}" only "{a}" matches, which gives "{" + value + "}".
     */
    private static final Pattern MACRO = Pattern.compile("\\{([^{}]*)}");

    public String parse(String template, Function<String, String> macroResolver) {
        // A null template gives "", not null.
        if (template == null) {
            return "";
        }
        Matcher m = MACRO.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The name is trimmed, so "{ name }" asks the resolver for "name".
            String value = macroResolver.apply(m.group(1).trim());
            // quoteReplacement keeps $ and \ in values literal. An unresolved macro puts back its
            // original text, braces included.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
