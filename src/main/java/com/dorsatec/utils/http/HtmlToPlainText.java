/*
 * Converts an HTML string to plain text by walking the parsed body once, with a visitor appending
 * to a shared StringBuilder. Each node is seen on entry (head) and on exit (tail); text and line
 * breaks are added so that at most one newline separates blocks.
 */
package com.dorsatec.utils.http;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Renders HTML as plain text: block elements, paragraphs, list items and br start new lines.
 */
public class HtmlToPlainText {

    public static String getPlainText(String html) {
        final StringBuilder text = new StringBuilder();
        // head runs before a node's children and tail after them, so a block's opening newline
        // comes before its text and its closing newline after.
        NodeTraversor.traverse(new NodeVisitor() {
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    String s = ((TextNode) node).text();
                    // Leading whitespace is dropped only at the start of a line, so indentation
                    // between block tags does not leak into the output.
                    if (text.length() == 0 || text.charAt(text.length() - 1) == '\n') {
                        s = s.replaceAll("^\\s+", "");
                    }
                    text.append(s);
                } else if (node.nodeName().equals("li")) {
                    // The li check comes before the generic block test, so list items start on
                    // their own line with "* " instead of a plain newline.
                    newLine(text);
                    text.append("* ");
                } else if (node.nodeName().equals("br")) {
                    // A br always appends a newline, even after another one, so "a<br><br>b" keeps
                    // a blank line between a and b.
                    text.append('\n');
                } else if (node instanceof Element && ((Element) node).isBlock()) {
                    newLine(text);
                }
            }

            public void tail(Node node, int depth) {
                // br is excluded so that its newline is not doubled on exit.
                if (node instanceof Element && ((Element) node).isBlock() && !node.nodeName().equals("br")) {
                    newLine(text);
                }
            }
        }, Jsoup.parse(html).body());
        // For "<p>a</p><p>b</p>" the builder holds "a\nb\n", and the trim gives "a\nb".
        return text.toString().trim();
    }

    private static void newLine(StringBuilder text) {
        // A newline is added only after some text that does not already end in one, so nested or
        // adjacent blocks never stack blank lines.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
    }
}
