/*
 * Collects BBCode fragments in two buffers, attachment text and plain text, and joins them into
 * one string in build. The append methods skip null or empty input, so the has... checks report
 * whether anything real was added. build can wrap the attachment part in a tag chosen by
 * attachmentKind and appends item lines after the plain text. It then orders the two parts by
 * attachmentsFirst, with an optional CRLF between them.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class BbCodeBuilder {
    private StringBuilder attachmentBody;
    private StringBuilder plainBody;
    private ArrayList<String> itemLines;
    private boolean attachmentsFirst = true;
    private boolean newlineSeparated = true;

    /**
     * Default setup: attachments come first, a CRLF separates the parts, and there is no wrapping
     * tag.
     */
    public static BbCodeBuilder newDefaultBuilder() {
        return new BbCodeBuilder(true, ATTACHMENT_NONE);
    }

    /**
     * Attachments come first with no separator, and the attachment part is wrapped in
     * [attachments]...[/attachments].
     */
    public static BbCodeBuilder newAttachmentBuilder() {
        return new BbCodeBuilder(true, false, ATTACHMENT_ATTACHMENTS);
    }

    /**
     * Expected to hold one of the ATTACHMENT_ constants; it selects the tag name used in build.
     */
    private int attachmentKind = ATTACHMENT_NONE;
    public static final int ATTACHMENT_NONE = 0;
    public static final int ATTACHMENT_ATTACHMENT = 1;
    public static final int ATTACHMENT_ATTACHMENTS = 2;

    public BbCodeBuilder(boolean attachmentsFirst,  int attachmentKind)
    {
        this(attachmentsFirst, true, attachmentKind);
    }

    public BbCodeBuilder(boolean attachmentsFirst, boolean newlineSeparated, int attachmentKind)
    {
        this.attachmentsFirst = attachmentsFirst;
        this.newlineSeparated = newlineSeparated;
        this.attachmentBody = new StringBuilder("");
        this.plainBody = new StringBuilder("");
        this.itemLines = new ArrayList<>();
        this.attachmentKind = attachmentKind;
    }

    public void appendAttachment(String s) {
        s = StringUtils.orDefault(s, "");
        if(s.length() > 0)
            this.attachmentBody.append(s);
    }

    public void appendPlain(String s) {

        s = StringUtils.orDefault(s, "");
        if(s.length() == 0)
            return;
        this.plainBody.append(s);
    }

    /**
     * Nothing is added without a full image URL; with a mini URL the image becomes a link, so mini
     * "m" and full "f" give "[url=m][img]f[/img][/url]".
     */
    public void appendImage(String mini, String full) {
        full = StringUtils.orDefault(full, "");
        if(full.length() == 0)
            return;
        mini = StringUtils.orDefault(mini, "");

        String s;
        if(mini.length() == 0)
            s = String.format("[img]%s[/img]", full);
        else
            s = String.format("[url=%s][img]%s[/img][/url]", mini, full);
        appendAttachment(s);
    }

    public String build() {
        String attachment, plain = null;
        if(hasAttachments()) {
            String t = "";
            // A kind value that matches no case behaves like ATTACHMENT_NONE: the body is emitted
            // with no surrounding tags.
            switch(attachmentKind) {
                case ATTACHMENT_NONE:
                    break;
                case ATTACHMENT_ATTACHMENT:
                    t = "attachment";
                    break;
                case ATTACHMENT_ATTACHMENTS:
                    t = "attachments";
                    break;
            }
            String openTag = "", closeTag = "";
            if(t.length() > 0) {
                openTag = String.format("[%s]", t);
                closeTag = String.format("[/%s]", t);
            }
            attachment = String.format("%s%s%s", openTag, attachmentBody.toString(), closeTag);
        } else {
            attachment = null;
        }
        if(hasPlainText())
            plain = plainBody.toString();
        // Items follow the plain text after a CRLF and are joined to each other by CRLF; with no
        // plain text, the first item starts the result directly.
        if(hasItems()) {
            if(plain == null) {
                plain = "";
            } else {
                plain = String.format("%s%s", plain, "\r\n");
            }
            for(int i = 0; i < itemLines.size(); i++) {
                String texta = itemLines.get(i);
                plain = String.format("%s%s%s", plain, i > 0 ? "\r\n" : "", texta);
            }
        }

        // A null part means it is absent, so an empty builder returns "" and a single part is
        // returned with no separator.
        if(attachment == null && plain == null)
            return "";

        if(attachment == null)
            return plain;

        if(plain == null)
            return attachment;

        String nl = "";
        if(newlineSeparated) {
            nl = "\r\n";
        }

        // Example: body "[img]a[/img]", plain "hi", kind ATTACHMENTS, with attachmentsFirst and
        // newlineSeparated true, gives "[attachments][img]a[/img][/attachments]\r\nhi".
        return  attachmentsFirst ?
                String.format("%s%s%s",
                        attachment,
                        nl,
                        plain
                ) :
                String.format("%s%s%s",
                        plain,
                        nl,
                        attachment
                );
    }

    public boolean hasAttachments() {
        return attachmentBody.toString().length() > 0;
    }

    public boolean hasItems() {
        return itemLines.size() > 0;
    }

    public boolean hasPlainText() {
        return plainBody.toString().length() > 0;
    }
}
