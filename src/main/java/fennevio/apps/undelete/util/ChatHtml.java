/*
 * Renders recovered chat conversations as one self-contained HTML page written to a
 * caller-supplied Writer. Fixed template strings hold the markup and stylesheet, with placeholders
 * between percent signs that are filled with Kotlin's StringsKt.replace after each value has been
 * HTML-escaped. Control passes through nested callbacks: writePage writes the head, hands a
 * ThreadWriter to the caller's block, then writes the footer. Inside that block, writeThread or
 * writeThreadBody opens a thread, hands a MessageWriter to its own block, then closes the thread.
 * Every writer in the chain writes to the same Writer, so the page comes out in exactly the order
 * of the calls made inside the blocks.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;

import java.io.IOException;
import java.io.Writer;

/**
 * Holds the templates as static strings. The one instance is made by the static initializer and
 * stored in instance, and the nested writers pass it to the template getters.
 */
public final class ChatHtml {
    /**
     * Set by the private constructor while the class initializes, so it is non-null before any
     * writer method can run; nothing in this class assigns it again.
     */
    public static ChatHtml instance = null;
    /**
     * Static text blocks
     */
    private static String pageHead = "<!DOCTYPE html>\n" +
                                     "<html lang=\"en\">\n" +
                                     "<head>\n" +
                                     "    <meta charset=\"UTF-8\">\n" +
                                     "    <title>%CHAT_TITLE%</title>\n" +
                                     "    <style type=\"text/css\">\n" +
                                     "        .message {\n" +
                                     "            font-family: sans-serif;\n" +
                                     "            font-weight: lighter;\n" +
                                     "            display: inline-block;\n" +
                                     "            width: 100%;\n" +
                                     "            margin-top: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-incoming {\n" +
                                     "            background: #a5e1a5;\n" +
                                     "            text-align: start;\n" +
                                     "            max-width: 80%;\n" +
                                     "            border-radius: 4pt;\n" +
                                     "            padding: 4pt;\n" +
                                     "        }\n" +
                                     "        .message-missed {\n" +
                                     "            background: #e69f9c;\n" +
                                     "            text-align: start;\n" +
                                     "            max-width: 80%;\n" +
                                     "            border-radius: 4pt;\n" +
                                     "            padding: 4pt;\n" +
                                     "        }\n" +
                                     "        .message-outgoing {\n" +
                                     "            background: #9dd9e7;\n" +
                                     "            text-align: end;\n" +
                                     "            max-width: 80%;\n" +
                                     "            float: right;\n" +
                                     "            border-radius: 4pt;\n" +
                                     "            padding: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-body {\n" +
                                     "            word-wrap: normal;\n" +
                                     "            font-weight: normal;\n" +
                                     "            font-size: medium;\n" +
                                     "            padding-top: 4pt;\n" +
                                     "            padding-bottom: 4pt;\n" +
                                     "        }\n" +
                                     "        .message-body-small {\n" +
                                     "            word-wrap: normal;\n" +
                                     "            font-weight: normal;\n" +
                                     "            font-size: small;\n" +
                                     "            padding-top: 4pt;\n" +
                                     "            padding-bottom: 4pt;\n" +
                                     "        }\n" +
                                     "        .message-name {\n" +
                                     "            word-wrap: normal;\n" +
                                     "            font-weight: bold;\n" +
                                     "            font-size: medium;\n" +
                                     "            padding-top: 4pt;\n" +
                                     "            padding-bottom: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-number {\n" +
                                     "            word-wrap: normal;\n" +
                                     "            font-weight: normal;\n" +
                                     "            font-size: medium;\n" +
                                     "            padding-top: 4pt;\n" +
                                     "            padding-bottom: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-date {\n" +
                                     "            font-size: small;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-thread {\n" +
                                     "            margin-bottom: 4pt;\n" +
                                     "            font-family: sans-serif;\n" +
                                     "            font-weight: lighter;\n" +
                                     "            display: block;\n" +
                                     "            background: #ebebeb;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-thread-content {\n" +
                                     "            padding-left: 4pt;\n" +
                                     "            padding-right: 4pt;\n" +
                                     "            padding-bottom: 4pt;\n" +
                                     "            padding-top: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-thread-header {\n" +
                                     "            background: #d1d1d1;\n" +
                                     "            font-weight: bolder;\n" +
                                     "            font-size: larger;\n" +
                                     "            padding: 4pt;\n" +
                                     "        }\n" +
                                     "\n" +
                                     "        .message-thread-sub-header {\n" +
                                     "            margin-top: 2pt;\n" +
                                     "            font-weight: normal;\n" +
                                     "            background: #d1d1d1;\n" +
                                     "            font-size: small;\n" +
                                     "            padding-left: 4pt;\n" +
                                     "        }\n" +
                                     "         .footer {\n" +
                                     "            font-size: small;\n" +
                                     "            font-weight: lighter;\n" +
                                     "            font-family: sans-serif;\n" +
                                     "            text-align: center;\n" +
                                     "            width: 100%;\n" +
                                     "            margin-top: 2em;\n" +
                                     "        }\n" +
                                     "    </style>\n" +
                                     "</head>\n";

    /**
     * Written after all threads and has no placeholders, so it goes out unchanged. It holds a
     * credit line and closes the body and html elements.
     */
    private static String pageFooter = "<div class=\"footer\">\n" +
                                       "    Restored by <a href=\"https://play.google.com/store/apps/details?id=fennevio.apps.undelete\">Undeleter" +
                                       " for android</a>.\n" + "</div>\n" + "</body>\n" + "</html>\n";

    /**
     * Opens four divs: thread, header, sub-header and content. It closes only the sub-header and
     * the header, which leaves the thread and content divs open for the messages. threadEnd's two
     * closing tags balance it. %AUTHOR% goes in the header and %AUTHOR_KEY% in the smaller
     * sub-header nested in it.
     */
    private static String threadStart = "<div class=\"message-thread\">\n" + "    <div class=\"message-thread-header\">%AUTHOR%\n" +
                                        "        <div class=\"message-thread-sub-header\">\n" + "            %AUTHOR_KEY%\n" +
                                        "        </div>\n" + "    </div>\n" + "    <div class=\"message-thread-content\">\n";

    /**
     * Leaves the same two divs open as threadStart but has no header, so the same threadEnd closes
     * it.
     */
    private static String threadContentStart = "<div class=\"message-thread\">\n" + "    <div class=\"message-thread-content\">\n";

    /**
     * Closes exactly two divs: first the content div, then the thread div that either start
     * template left open.
     */
    private static String threadEnd = "</div></div>\n";

    private static String divEnd = "</div>\n";

    /**
     * Each message template is an outer message div wrapped around a styled bubble. The inner
     * class chooses colour and alignment from the stylesheet. The plain variants carry only a body
     * and a date, and the body uses the medium font size.
     */
    private static String incomingMessage = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n" +
                                            "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" +
                                            "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" +
                                            "        </div>";

    /**
     * Adds a bold name line above the body and switches the body to the small-font class.
     */
    private static String incomingMessageWithName = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n" +
                                                    "               <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                    "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                    "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                    "            </div>\n" + "        </div>";

    /**
     * Adds a name line and a number line. All four placeholders must be replaced, or the literal
     * placeholder text shows on the page.
     */
    private static String incomingMessageWithNumber = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n" +
                                                      "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                      "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n" +
                                                      "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                      "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                      "            </div>\n" + "        </div>";

    /**
     * The inner div has both the message and message-outgoing classes, so it also takes the
     * message rules such as the top margin. max-width caps it at 80% of the row, and float: right
     * pushes it to the right-hand side.
     */
    private static String outgoingMessage = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n" +
                                            "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" +
                                            "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" +
                                            "        </div>";

    private static final String incomingMessageAlt = "<div class=\"message\">\n" + "            <div class=\"message-incoming\">\n" +
                                                     "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" +
                                                     "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                     "            </div>\n" + "        </div>";

    /**
     * Outgoing counterpart of incomingMessageWithNumber; it is filled in the same order, with
     * date, number, name and then body.
     */
    private static String outgoingMessageWithNumber = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n" +
                                                      "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                      "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n" +
                                                      "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                      "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                      "            </div>\n" + "        </div>";

    /**
     * Outgoing counterpart of incomingMessageWithName; it has no number line.
     */
    private static String outgoingMessageWithName = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n" +
                                                    "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                    "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                    "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                    "            </div>\n" + "        </div>";

    private static final String outgoingMessageAlt = " <div class=\"message\">\n" + "            <div class=\"message message-outgoing\">\n" +
                                                     "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" +
                                                     "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                     "            </div>\n" + "        </div>";

    private static final String missedMessage = "<div class=\"message\">\n" + "            <div class=\"message-missed\">\n" +
                                                "                <div class=\"message-body\">%MESSAGE_BODY%</div>\n" +
                                                "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" + "            </div>\n" +
                                                "        </div>";

    /**
     * Missed-message bubble with name and number lines. It uses the message-missed colour and the
     * same four placeholders as the other number variants.
     */
    private static String missedMessageWithNumber = " <div class=\"message\">\n" + "            <div class=\"message message-missed\">\n" +
                                                    "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                    "                <div class=\"message-number\">%MESSAGE_NUMBER%</div>\n" +
                                                    "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                    "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                    "            </div>\n" + "        </div>";

    /**
     * Missed-message bubble with only a name line. writeMissedMessageWithName fills it.
     */
    private static String missedMessageWithName = " <div class=\"message\">\n" + "            <div class=\"message message-missed\">\n" +
                                                  "                <div class=\"message-name\">%MESSAGE_NAME%</div>\n" +
                                                  "                <div class=\"message-body-small\">%MESSAGE_BODY%</div>\n" +
                                                  "                <div class=\"message-date\">%MESSAGE_DATE%</div>\n" +
                                                  "            </div>\n" + "        </div>";

    // Creates the shared instance once the templates are set
    static {
        // The constructor stores the new object in instance itself, so the result needs no
        // variable here.
        new ChatHtml();
    }

    /**
     * Being private, it can only be called from inside this class, and the static block is the one
     * place that calls it.
     */
    private ChatHtml() {
        instance = this;
    }

    /**
     * Like every template getter below, it ignores its argument and returns the static template;
     * the writers pass instance to it.
     */
    public static final String getIncomingMessage(ChatHtml chatHtml) {
        return incomingMessage;
    }

    public static final String getOutgoingMessage(ChatHtml chatHtml) {
        return outgoingMessage;
    }

    public static final String getIncomingMessageWithNumber(ChatHtml chatHtml) {
        return incomingMessageWithNumber;
    }

    public static final String getIncomingMessageWithName(ChatHtml chatHtml) {
        return incomingMessageWithName;
    }

    public static final String getOutgoingMessageWithNumber(ChatHtml chatHtml) {
        return outgoingMessageWithNumber;
    }

    public static final String getOutgoingMessageWithName(ChatHtml chatHtml) {
        return outgoingMessageWithName;
    }

    public static final String getMissedMessageWithNumber(ChatHtml chatHtml) {
        return missedMessageWithNumber;
    }

    public static final String getMissedMessageWithName(ChatHtml chatHtml) {
        return missedMessageWithName;
    }

    /**
     * Used with getThreadEnd by writeThread; the pair must stay balanced, with two divs left open
     * and then two closed.
     */
    public static final String getThreadStart(ChatHtml chatHtml) {
        return threadStart;
    }

    public static final String getThreadEnd(ChatHtml chatHtml) {
        return threadEnd;
    }

    /**
     * Used with getThreadEnd by writeThreadBody; it leaves open the same two divs that threadEnd
     * closes.
     */
    public static final String getThreadContentStart(ChatHtml chatHtml) {
        return threadContentStart;
    }

    public static final String getDivEnd(ChatHtml chatHtml) {
        return divEnd;
    }

    /**
     * Each character is examined once and written once, so the '&' inside an entity this method
     * emits is never escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c". Every value
     * placed into a template passes through here first, so user text cannot open or close tags in
     * the page.
     */
    private static String escapeHtml(String text) {
        // Sizing the builder to the input length avoids regrowth when nothing needs escaping. Each
        // escaped character grows the output: one double quote turns into the six characters of
        // &quot;.
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            // Only these five characters change. Every other character, including '%' and
            // non-ASCII text, is copied unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote gets the numeric entity &#39;.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the head with the escaped title, lets block write any number of threads through a
     * fresh ThreadWriter bound to out, then writes the footer. If block throws, the footer is not
     * written and the exception propagates; an IOException from out propagates as declared.
     * Nothing here flushes or closes out, so that is left to the caller.
     */
    public final void writePage(Writer out, String title, Function1<? super ChatHtml.ThreadWriter, Unit> block) throws IOException {
        Intrinsics.checkParameterIsNotNull(out, "out");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(block, "block");
        // With ignoreCase false, replace swaps every exact-case occurrence of the placeholder; the
        // head has one, inside the title element. The title is escaped, so a title like "A<B"
        // shows as text and does not open a tag.
        out.write(StringsKt.replace(pageHead, "%CHAT_TITLE%", escapeHtml(title), false));
        block.invoke(new ChatHtml.ThreadWriter(out));
        out.write(pageFooter);
    }

    /**
     * Performs the same three steps as writePage and produces identical output for the same
     * arguments.
     */
    public final void writeDocument(Writer out, String title, Function1<? super ChatHtml.ThreadWriter, Unit> block) throws IOException {
        Intrinsics.checkParameterIsNotNull(out, "out");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(block, "block");
        out.write(StringsKt.replace(pageHead, "%CHAT_TITLE%", escapeHtml(title), false));
        block.invoke(new ChatHtml.ThreadWriter(out));
        out.write(pageFooter);
    }

    /**
     * Made by writePage or writeDocument around the page's Writer. Each thread method writes a
     * start template, passes a MessageWriter over the same Writer to its block, then writes
     * threadEnd. The thread calls themselves can be repeated any number of times in sequence.
     */
    public static final class ThreadWriter {
        /**
         * Shared with every MessageWriter this object creates, so their output interleaves
         * strictly in call order.
         */
        private final Writer writer;

        /**
         * Example: author "A & B" and account "x<1" give a header reading A &amp; B with the
         * sub-header x&lt;1. The method declares no checked exceptions, yet an IOException from
         * the writer and anything thrown by block reach the caller unchanged through sneakyThrow.
         */
        public final void writeThread(String author, String authorAccount, Function1<? super ChatHtml.MessageWriter, Unit> block) {
            try {
                Intrinsics.checkParameterIsNotNull(author, "author");
                Intrinsics.checkParameterIsNotNull(authorAccount, "authorAccount");
                Intrinsics.checkParameterIsNotNull(block, "block");
                // Both placeholders are filled before anything is written, so the whole thread
                // header goes out in a single write call.
                writer.write(StringsKt.replace(StringsKt.replace(getThreadStart(instance), "%AUTHOR%", escapeHtml(author), false), "%AUTHOR_KEY%",
                        escapeHtml(authorAccount), false));
                // Messages written by block land inside the content div, because threadStart
                // leaves it open.
                block.invoke(new ChatHtml.MessageWriter(writer));
                // Skipped if block throws, which leaves the two divs open in the output written so
                // far.
                writer.write(getThreadEnd(instance));
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Writes a thread without the author header. After block runs, both opened divs are closed.
         */
        public final void writeThreadBody(Function1<? super ChatHtml.MessageWriter, Unit> block) {
            try {
                Intrinsics.checkParameterIsNotNull(block, "block");
                // The content-only start leaves the same two divs open as threadStart, which is
                // why the shared threadEnd fits both methods.
                writer.write(getThreadContentStart(instance));
                block.invoke(new ChatHtml.MessageWriter(writer));
                writer.write(getThreadEnd(instance));
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * At each call site T is inferred as RuntimeException, so the compiler accepts a checked
         * exception leaving a method that does not declare it. At run time the cast is erased and
         * the original throwable is thrown as is. The method never returns; the throw written
         * before each call only satisfies the compiler's flow analysis.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Rejects a null writer at once through Kotlin's parameter check, instead of failing later
         * on the first write.
         */
        public ThreadWriter(Writer out) {
            Intrinsics.checkParameterIsNotNull(out, "out");
            this.writer = out;
        }
    }

    /**
     * Writes one message per call into the thread that is currently open; each method fills one
     * template and writes it with a single write call. Each *WithNumber method falls back to the
     * matching *WithName method when name is null, putting the number in the name line. A message
     * written outside a thread block would land outside the thread's divs.
     */
    public static final class MessageWriter {
        private final Writer writer;

        /**
         * The date is substituted first and the body last, so placeholder text that appears inside
         * a message body is written literally instead of being replaced.
         */
        public final void writeIncomingMessage(String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                writer.write(StringsKt.replace(StringsKt.replace(getIncomingMessage(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                        "%MESSAGE_BODY%", escapeHtml(body), false));
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Same steps as writeIncomingMessage with the outgoing template, so the bubble is drawn
         * right-aligned.
         */
        public final void writeOutgoingMessage(String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                writer.write(StringsKt.replace(StringsKt.replace(getOutgoingMessage(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                        "%MESSAGE_BODY%", escapeHtml(body), false));
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * name may be null and is not checked; number, body and date must be non-null. Example:
         * name null and number "12345" calls writeIncomingMessageWithName("12345", body, date),
         * which shows 12345 in the bold name line with no separate number line.
         */
        public final void writeIncomingMessageWithNumber(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                // With a name, all four placeholders are filled in the order date, number, name,
                // body.
                if (name != null) {
                    writer.write(StringsKt.replace(
                            StringsKt.replace(StringsKt.replace(StringsKt.replace(getIncomingMessageWithNumber(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                            "%MESSAGE_NUMBER%", escapeHtml(number), false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    // Without a name, the number takes the name's place. An IOException from this
                    // call is caught below and thrown again unchanged.
                    writeIncomingMessageWithName(number, body, date);
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Unlike the *WithNumber methods, this one declares IOException instead of using
         * sneakyThrow. Its first parameter is whatever should appear in the bold name line, and
         * the *WithNumber methods pass the number there.
         */
        public final void writeIncomingMessageWithName(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            // Three placeholders only, because this template has no number line.
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getIncomingMessageWithName(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                    "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * Outgoing twin of writeIncomingMessageWithNumber: a non-null name gives the four-line
         * bubble, and a null name falls back to writeOutgoingMessageWithName with the number.
         */
        public final void writeOutgoingMessageWithNumber(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                if (name != null) {
                    writer.write(StringsKt.replace(
                            StringsKt.replace(StringsKt.replace(StringsKt.replace(getOutgoingMessageWithNumber(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                            "%MESSAGE_NUMBER%", escapeHtml(number), false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    // The number is shown in the name line of the outgoing name-only template.
                    writeOutgoingMessageWithName(number, body, date);
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Fills the outgoing name-only template; number ends up in the %MESSAGE_NAME% slot, so the
         * caller's first argument is what appears in bold.
         */
        public final void writeOutgoingMessageWithName(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getOutgoingMessageWithName(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                    "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * Missed-message twin of the number methods above; the same null-name fallback applies,
         * here to writeMissedMessageWithName.
         */
        public final void writeMissedMessageWithNumber(String name, String number, String body, String date) {
            try {
                Intrinsics.checkParameterIsNotNull(number, "number");
                Intrinsics.checkParameterIsNotNull(body, "body");
                Intrinsics.checkParameterIsNotNull(date, "date");
                if (name != null) {
                    writer.write(StringsKt.replace(
                            StringsKt.replace(StringsKt.replace(StringsKt.replace(getMissedMessageWithNumber(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                            "%MESSAGE_NUMBER%", escapeHtml(number), false), "%MESSAGE_NAME%", escapeHtml(name), false), "%MESSAGE_BODY%", escapeHtml(body), false));
                } else {
                    // The number is shown in the name line of the missed name-only template.
                    writeMissedMessageWithName(number, body, date);
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Declares IOException directly; when reached through writeMissedMessageWithNumber, that
         * method's catch passes it on unchanged.
         */
        public final void writeMissedMessageWithName(String number, String body, String date) throws IOException {
            Intrinsics.checkParameterIsNotNull(number, "number");
            Intrinsics.checkParameterIsNotNull(body, "body");
            Intrinsics.checkParameterIsNotNull(date, "date");
            writer.write(StringsKt.replace(StringsKt.replace(StringsKt.replace(getMissedMessageWithName(instance), "%MESSAGE_DATE%", escapeHtml(date), false),
                    "%MESSAGE_NAME%", escapeHtml(number), false), "%MESSAGE_BODY%", escapeHtml(body), false));
        }

        /**
         * Same behaviour as ThreadWriter.sneakyThrow; it lets the methods here that declare
         * nothing pass IOException on to the caller.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * A fresh one is made for each thread call, holding the same Writer as the ThreadWriter
         * that created it.
         */
        public MessageWriter(Writer out) {
            Intrinsics.checkParameterIsNotNull(out, "out");
            this.writer = out;
        }
    }
}
