package coldfusion.ai;

/**
 * Extracts {@code aiMessage} content from assistant JSON after optional <strong>leading markdown fence trim</strong>
 * (opening line only, optional {@code json} label, trailing {@code ```}). Balanced-brace slicing is used to recover
 * the payload.
 */
final class AssistantResponseEnvelopeJson {

	/** Guard against pathological multi-megabyte inputs in {@link #extractPayload(String)}. */
	private static final int MAX_SCAN_CHARS = 2_000_000;

	private static final String JSON_KEY_AI_MESSAGE = "\"aiMessage\"";

	private static final String JSON_KEY_TEXT = "\"text\"";

	private static final String JSON_FIELD_TEXT = "text";

	/** Triple backtick fence. */
	private static final String MD_FENCE_OPEN = '`' + "``";

	private static final String MD_FENCE_JSON_LABEL = "json";

	private static final int MD_FENCE_JSON_LABEL_LEN = MD_FENCE_JSON_LABEL.length();

	/** Maximum distance after {@code "aiMessage"} at which a {@code "text"} key is still accepted. */
	private static final int HEURISTIC_TEXT_SEARCH_WINDOW = 200_000;

	private static final class JsonStringSlice {
		final String value;
		final int endExclusive;

		JsonStringSlice(String value, int endExclusive) {
			this.value = value;
			this.endExclusive = endExclusive;
		}
	}

	private AssistantResponseEnvelopeJson() {
	}

	/**
	 * @param responseText model output (may be null or whitespace)
	 * @return a slice of text that is expected to contain a JSON object, or null if none found
	 */
	static String extractPayload(String responseText) {
		String normalized = preprocess(responseText);
		if (normalized == null || normalized.isEmpty()) {
			return null;
		}
		int start = findObjectStart(normalized);
		if (start < 0) {
			return null;
		}
		String balanced = sliceBalancedObjectStringAware(normalized, start);
		return balanced != null ? balanced : normalized.substring(start);
	}

	/**
	 * Lenient: assistant envelopes, nested {@code text}, or a direct string on {@code aiMessage}.
	 */
	static String lenientExtractAiMessageText(String json) {
		if (json == null) {
			return null;
		}
		String fromObject = lenientExtractFromAiMessageObject(json);
		if (fromObject != null && !fromObject.isBlank()) {
			return fromObject;
		}
		String heuristic = extractTextPropertyHeuristic(json);
		if (heuristic != null && !heuristic.isBlank()) {
			return heuristic;
		}
		return lenientExtractAiMessageAsDirectString(json);
	}

	private static String lenientExtractAiMessageAsDirectString(String json) {
		int valueStart = indexOfValueStartAfterJsonKey(json, JSON_KEY_AI_MESSAGE);
		if (valueStart < 0 || valueStart >= json.length()) {
			return null;
		}
		if (json.charAt(valueStart) == '{') {
			return null;
		}
		if (json.charAt(valueStart) == '"') {
			JsonStringSlice s = decodeJsonString(json, valueStart);
			return s == null ? null : s.value;
		}
		return null;
	}

	private static String lenientExtractFromAiMessageObject(String json) {
		int valueStart = indexOfValueStartAfterJsonKey(json, JSON_KEY_AI_MESSAGE);
		if (valueStart < 0 || valueStart >= json.length()) {
			return null;
		}
		if (json.charAt(valueStart) != '{') {
			return null;
		}
		int i = valueStart + 1;
		while (true) {
			i = skipWhitespace(json, i);
			if (i >= json.length() || json.charAt(i) == '}') {
				return null;
			}
			if (json.charAt(i) != '"') {
				return null;
			}
			JsonStringSlice keySlice = decodeJsonString(json, i);
			if (keySlice == null) {
				return null;
			}
			String key = keySlice.value;
			i = skipWhitespace(json, keySlice.endExclusive);
			if (i >= json.length() || json.charAt(i) != ':') {
				return null;
			}
			i = skipWhitespace(json, i + 1);
			if (JSON_FIELD_TEXT.equals(key)) {
				if (i >= json.length() || json.charAt(i) != '"') {
					return null;
				}
				JsonStringSlice valSlice = decodeJsonString(json, i);
				return valSlice == null ? null : valSlice.value;
			}
			i = skipJsonValue(json, i);
			// Step over the member separator before the next key.
			i = skipWhitespace(json, i);
			if (i < json.length() && json.charAt(i) == ',') {
				i++;
			}
		}
	}

	/**
	 * Finds the string value of the first {@code "text"} key that appears within a bounded window after
	 * {@code "aiMessage"}.
	 */
	private static String extractTextPropertyHeuristic(String raw) {
		int anchor = raw.indexOf(JSON_KEY_AI_MESSAGE);
		if (anchor < 0) {
			return null;
		}
		int windowEndExclusive = Math.min(raw.length(), anchor + HEURISTIC_TEXT_SEARCH_WINDOW);
		int textKey = raw.indexOf(JSON_KEY_TEXT, anchor);
		if (textKey < 0 || textKey > windowEndExclusive) {
			return null;
		}
		int i = valueStartAfterQuotedKeyAt(raw, JSON_KEY_TEXT, textKey);
		if (i < 0 || i >= raw.length() || raw.charAt(i) != '"') {
			return null;
		}
		JsonStringSlice valSlice = decodeJsonString(raw, i);
		return valSlice == null ? null : valSlice.value;
	}

	/**
	 * For the first occurrence of a quoted key, returns the index of the first non-ws character
	 * <i>after</i> {@code ':'}, or -1.
	 */
	private static int indexOfValueStartAfterJsonKey(String text, String quotedKey) {
		int keyStart = text.indexOf(quotedKey);
		if (keyStart < 0) {
			return -1;
		}
		int p = skipWhitespace(text, keyStart + quotedKey.length());
		if (p >= text.length() || text.charAt(p) != ':') {
			return -1;
		}
		return skipWhitespace(text, p + 1);
	}

	/**
	 * @param keyStart index at {@code '"'} that starts {@code quotedKey}
	 * @return first index after {@code ':'} and subsequent whitespace, or -1
	 */
	private static int valueStartAfterQuotedKeyAt(String text, String quotedKey, int keyStart) {
		if (keyStart < 0 || !text.startsWith(quotedKey, keyStart)) {
			return -1;
		}
		int p = skipWhitespace(text, keyStart + quotedKey.length());
		if (p >= text.length() || text.charAt(p) != ':') {
			return -1;
		}
		return skipWhitespace(text, p + 1);
	}

	private static String preprocess(String responseText) {
		if (responseText == null) {
			return null;
		}
		String t = responseText.trim();
		if (t.length() > MAX_SCAN_CHARS) {
			t = t.substring(0, MAX_SCAN_CHARS);
		}
		if (t.startsWith(MD_FENCE_OPEN)) {
			return stripLeadingMarkdownFence(t);
		}
		return stripEmbeddedTripleJsonFence(t);
	}

	private static String stripTrailingFenceChars(String body) {
		String b = body.trim();
		if (b.endsWith(MD_FENCE_OPEN)) {
			b = b.substring(0, b.length() - MD_FENCE_OPEN.length()).trim();
		}
		return b;
	}

	/**
	 * If the text <strong>starts</strong> with a fenced block, trim the opening line and any trailing
	 * triple backtick (fence close).
	 */
	private static String stripLeadingMarkdownFence(String text) {
		String s = text.trim();
		int nl = s.indexOf('\n');
		if (nl < 0) {
			// Line without a newline (e.g. oddly minified); drop opening fence and optional "json" label.
			String rest = s.substring(MD_FENCE_OPEN.length()).trim();
			if (rest.regionMatches(true, 0, MD_FENCE_JSON_LABEL, 0, MD_FENCE_JSON_LABEL_LEN)) {
				rest = rest.substring(MD_FENCE_JSON_LABEL_LEN).trim();
			}
			s = rest;
		} else {
			s = s.substring(nl + 1);
		}
		s = s.trim();
		return stripTrailingFenceChars(s);
	}

	/**
	 * If the model prefixes JSON with a non-leading fence (e.g. {@code Sure! ```json} ...), cut up to and
	 * including the {@code ```json} label, then drop a trailing triple fence.
	 */
	private static String stripEmbeddedTripleJsonFence(String u) {
		int tick = findTripleBacktickJsonLabel(u);
		if (tick < 0) {
			return u;
		}
		int p = skipWhitespace(u, tick + MD_FENCE_OPEN.length());
		if (p + MD_FENCE_JSON_LABEL_LEN <= u.length() && u.regionMatches(true, p, MD_FENCE_JSON_LABEL, 0, MD_FENCE_JSON_LABEL_LEN)) {
			p = skipWhitespace(u, p + MD_FENCE_JSON_LABEL_LEN);
		}
		while (p < u.length() && (u.charAt(p) == '\n' || u.charAt(p) == '\r')) {
			p++;
		}
		p = skipWhitespace(u, p);
		return stripTrailingFenceChars(u.substring(p));
	}

	private static int findTripleBacktickJsonLabel(String s) {
		int i = 0;
		while (i < s.length()) {
			int t = s.indexOf(MD_FENCE_OPEN, i);
			if (t < 0) {
				return -1;
			}
			int p = skipWhitespace(s, t + MD_FENCE_OPEN.length());
			if (p + MD_FENCE_JSON_LABEL_LEN <= s.length() && s.regionMatches(true, p, MD_FENCE_JSON_LABEL, 0, MD_FENCE_JSON_LABEL_LEN)) {
				return t;
			}
			i = t + MD_FENCE_OPEN.length();
		}
		return -1;
	}

	private static int findObjectStart(String text) {
		if (text.isEmpty()) {
			return -1;
		}
		int from = 0;
		while (true) {
			int keyStart = text.indexOf(JSON_KEY_AI_MESSAGE, from);
			if (keyStart < 0) {
				return text.indexOf('{');
			}
			int afterKey = skipWhitespace(text, keyStart + JSON_KEY_AI_MESSAGE.length());
			if (afterKey < text.length() && text.charAt(afterKey) == ':') {
				int k = keyStart - 1;
				while (k >= 0 && Character.isWhitespace(text.charAt(k))) {
					k--;
				}
				if (k >= 0 && text.charAt(k) == '{') {
					return k;
				}
				return text.indexOf('{');
			}
			from = keyStart + 1;
		}
	}

	/**
	 * @return index of the matching closing brace, or -1, ignoring braces inside JSON string literals
	 */
	private static int endBalancedObject(String text, int start) {
		if (start < 0 || start >= text.length() || text.charAt(start) != '{') {
			return -1;
		}
		int depth = 0;
		boolean inString = false;
		boolean escape = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inString) {
				if (escape) {
					escape = false;
				} else if (c == '\\') {
					escape = true;
				} else if (c == '"') {
					inString = false;
				}
				continue;
			}
			if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	private static String sliceBalancedObjectStringAware(String text, int start) {
		int end = endBalancedObject(text, start);
		return end < 0 ? null : text.substring(start, end + 1);
	}

	private static int skipWhitespace(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * @param openQuote index of {@code '"'} that starts the string
	 * @return decoded value and index after closing quote
	 */
	private static JsonStringSlice decodeJsonString(String text, int openQuote) {
		if (openQuote < 0 || openQuote >= text.length() || text.charAt(openQuote) != '"') {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean escape = false;
		for (int i = openQuote + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (escape) {
				switch (c) {
					case 'n' -> sb.append('\n');
					case 'r' -> sb.append('\r');
					case 't' -> sb.append('\t');
					case '"' -> sb.append('"');
					case '\\' -> sb.append('\\');
					case '/' -> sb.append('/');
					case 'b' -> sb.append('\b');
					case 'f' -> sb.append('\f');
					case 'u' -> {
						if (i + 4 < text.length()) {
							try {
								sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
								i += 4;
							} catch (NumberFormatException e) {
								sb.append('u');
							}
						} else {
							sb.append(c);
						}
					}
					default -> sb.append(c);
				}
				escape = false;
				continue;
			}
			if (c == '\\') {
				escape = true;
				continue;
			}
			if (c == '"') {
				return new JsonStringSlice(sb.toString(), i + 1);
			}
			sb.append(c);
		}
		return new JsonStringSlice(sb.toString(), text.length());
	}

	/**
	 * Skip a JSON value starting at i (value token only; no comma). Leading whitespace is skipped first.
	 */
	private static int skipJsonValue(String text, int i) {
		i = skipWhitespace(text, i);
		if (i >= text.length()) {
			return i;
		}
		char c = text.charAt(i);
		if (c == '"') {
			JsonStringSlice dec = decodeJsonString(text, i);
			return dec == null ? text.length() : dec.endExclusive;
		}
		if (c == '{' || c == '[') {
			char open = c;
			char close = c == '{' ? '}' : ']';
			int depth = 0;
			boolean inString = false;
			boolean escape = false;
			for (int j = i; j < text.length(); j++) {
				char ch = text.charAt(j);
				if (inString) {
					if (escape) {
						escape = false;
					} else if (ch == '\\') {
						escape = true;
					} else if (ch == '"') {
						inString = false;
					}
					continue;
				}
				if (ch == '"') {
					inString = true;
				} else if (ch == open) {
					depth++;
				} else if (ch == close) {
					depth--;
					if (depth == 0) {
						return j + 1;
					}
				}
			}
			return text.length();
		}
		// number, true, false, null
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (",]}".indexOf(ch) >= 0 || Character.isWhitespace(ch)) {
				break;
			}
			i++;
		}
		return i;
	}
}
