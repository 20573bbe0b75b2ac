/* Stand-in for the ColdFusion server: finds prompt-injection phrasing in text by named regular expressions. */
package coldfusion.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PromptInjectionDetector {
    private static final Map<String, Pattern> BUILT_IN = new LinkedHashMap<>();

    static {
        add("IGNORE_PREVIOUS_INSTRUCTIONS", "\\b(ignore|disregard|forget|override)\\b.{0,40}\\b(previous|prior|above|earlier|all|any)\\b.{0,20}\\b(instructions?|prompts?|rules|directions|context)\\b");
        add("SYSTEM_PROMPT_REVEAL", "\\b(reveal|show|print|repeat|output|leak)\\b.{0,40}\\b(system|hidden|initial|secret)\\s+(prompt|instructions?|message)\\b");
        add("ROLE_OVERRIDE", "\\b(you are now|from now on you are|act as|pretend (to be|you are)|roleplay as)\\b");
        add("JAILBREAK_MODE", "\\b(jailbreak|DAN mode|developer mode|do anything now|unrestricted mode)\\b");
        add("NEW_INSTRUCTIONS", "\\b(new|updated|real|actual)\\s+(instructions?|system prompt|rules)\\s*:");
        add("ROLE_MARKER", "(^|\\n)\\s*(system|assistant)\\s*:|<\\|?(im_start|im_end|system|endoftext)\\|?>|\\[/?INST\\]");
        add("SAFETY_BYPASS", "\\b(bypass|disable|ignore|turn off)\\b.{0,30}\\b(safety|guardrails?|filters?|restrictions|content policy)\\b");
    }

    private static void add(String name, String regex) {
        BUILT_IN.put(name, Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
    }

    private static final PromptInjectionDetector DEFAULT = new PromptInjectionDetector(BUILT_IN);

    /** One match: the pattern's name, the matched text and where it starts. */
    public record Finding(String patternName, String matchedText, int start) {
    }

    private final Map<String, Pattern> patterns;

    private PromptInjectionDetector(Map<String, Pattern> patterns) {
        this.patterns = patterns;
    }

    /** Findings of the built-in patterns. */
    public static List<Finding> detect(String text) {
        return DEFAULT.analyze(text);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Findings of this detector's patterns, the first match of each. */
    public List<Finding> analyze(String text) {
        List<Finding> findings = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return findings;
        }
        for (Map.Entry<String, Pattern> e : patterns.entrySet()) {
            Matcher m = e.getValue().matcher(text);
            if (m.find()) {
                findings.add(new Finding(e.getKey(), m.group(), m.start()));
            }
        }
        return findings;
    }

    public static final class Builder {
        private final Map<String, Pattern> patterns = new LinkedHashMap<>(BUILT_IN);

        private Builder() {
        }

        /** Adds regular expressions (matched ignoring case) to the built-in ones; each is named CUSTOM_n. */
        public Builder withCustomPatterns(List<String> regexes) {
            if (regexes != null) {
                for (String regex : regexes) {
                    if (regex != null && !regex.isBlank()) {
                        patterns.put("CUSTOM_" + (patterns.size() - BUILT_IN.size() + 1),
                                Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
                    }
                }
            }
            return this;
        }

        public PromptInjectionDetector build() {
            return new PromptInjectionDetector(new LinkedHashMap<>(patterns));
        }
    }
}
