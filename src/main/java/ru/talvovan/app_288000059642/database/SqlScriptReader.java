/*
 * Splits an SQL script stream into statements at each semicolon and hands them out one at a time.
 * advance fills a one-statement buffer, dropping text from // to the end of each line and skipping
 * pieces with no ASCII letter. hasMore and next both read that buffer, so next returns null once
 * the script runs out. openResource supplies the stream from a file path or a raw resource.
 */
package ru.talvovan.app_288000059642.database;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

import ru.talvovan.app_288000059642.utils.AppLogger;

public class SqlScriptReader {
    private String pending;
    private Scanner scanner;
    private Pattern wordPattern;

    public SqlScriptReader(final InputStream inputStream) {
        // (?s) lets . cross newlines, so a multi-line piece matches if any line holds a letter; a
        // piece of only whitespace, such as the text after the last semicolon, is skipped.
        this.wordPattern = Pattern.compile("(?s)^.*[a-zA-Z]+.*$");
        this.scanner = new Scanner(inputStream);
        this.configureDelimiter();
    }

    private void advance() {
        // A statement already buffered by hasMore is kept until next takes it.
        if (this.pending != null) {
            return;
        }
        while (this.scanner.hasNext()) {
            final String s = this.scanner.next();
            final String stripComments = stripComments(s, " ");
            if (stripComments.equals(s)) {
                this.pending = s;
            }
            else {
                this.pending = stripComments;
            }
            if (this.wordPattern.matcher(this.pending).find()) {
                return;
            }
            this.pending = null;
        }
    }

    /**
     * With no context, name is a file path; otherwise it is a raw resource name. Returns null when
     * not found.
     */
    public static InputStream openResource(final Context context, final String name) {
        if (context == null) {
            final File file = new File(name);
            try {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException ex) {
                AppLogger.logException(ex);
                return null;
            }
        }
        int identifier = -1;
        try {
            identifier = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        }
        catch (Exception ex2) {
            AppLogger.logException(ex2);
        }
        // getIdentifier returns 0 when no raw resource has that name, and -1 remains when the
        // lookup threw, so both cases give null.
        if (identifier > 0) {
            return context.getResources().openRawResource(identifier);
        }
        return null;
    }

    private void configureDelimiter() {
        // The delimiter is a character class holding only the semicolon, so the semicolons never
        // reach the statements.
        this.scanner.useDelimiter("[\\;]");
    }

    public static String stripComments(final String s, final String replacement) {
        // Without DOTALL the . stops at a line break, so only the rest of each line is replaced.
        return s.replaceAll("//.*", replacement);
    }

    public String next() {
        if (this.pending == null) {
            this.advance();
        }
        final String pending = this.pending;
        this.pending = null;
        return pending;
    }

    public boolean hasMore() {
        this.advance();
        return this.pending != null;
    }
}
