/*
 * Parses tagged markup into a list of top-level TagNode trees, then writes them in order into one
 * byte array through a LineTrackingStream.
 */
package com.bririvo.Modules.posPrinter.document;

import java.util.ArrayList;

public final class PrinterDocument {

    private ArrayList<TagNode> nodes = new ArrayList<TagNode>();

    public final void parse(String text) {
        StringBuffer buffer = new StringBuffer(text);

        // Each root node consumes text from the shared buffer up to its closing tag or the end.
        // The loop ends once all input is eaten.
        while (buffer.length() > 0) {
            TagNode node = new TagNode(null);
            node.parse(buffer);
            nodes.add(node);
        }

    }

    public final byte[] toBytes() {
        LineTrackingStream stream = new LineTrackingStream();

        for (int index = 0; index < nodes.size(); ++index) {
            TagNode node = nodes.get(index);
            node.writeTo(stream);
        }

        // Ensures the output always ends with a line feed.
        if (!stream.atLineStart) {
            stream.write(10);
        }

        return stream.toByteArray();
    }
}
