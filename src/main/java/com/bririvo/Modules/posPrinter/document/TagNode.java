/*
 * Nodes of a small markup tree, built and consumed in two passes. parse reads a tag name from a
 * shared buffer and recursively builds child tags and TextNode runs, deleting characters as it
 * goes. writeTo then replays the tree, emitting formatting bytes before each piece of content.
 * Each character of a tag name is a key into a static table of command bytes, so a multi-letter
 * name combines several formats.
 */
package com.bririvo.Modules.posPrinter.document;

import com.bririvo.Modules.posPrinter.command.EscPosCommands;

import java.util.ArrayList;
import java.util.Hashtable;

public class TagNode {
    public  String               name       = "";
    public  TagNode              parent     = null;
    private ArrayList<TagNode>   children   = new ArrayList<TagNode>();
    /**
     * Shared by every node; filled by the first constructor call and never rebuilt afterward.
     */
    private static Hashtable<String, byte[]> tagBytes = null;

    TagNode(TagNode parentNode) {
        parent = parentNode;

        if (tagBytes == null) {
            tagBytes = new Hashtable<String, byte[]>();
            tagBytes.put("", EscPosCommands.emptyBytes(true));
            tagBytes.put("", EscPosCommands.alignment(1));
            tagBytes.put("", EscPosCommands.textSize(2));
            tagBytes.put("", new byte[0]);
            tagBytes.put("", EscPosCommands.textSize(4));
        }

    }

    /**
     * Every character of the name is looked up in tagBytes, and the bytes are appended in name
     * order after any root reset.
     */
    private void writeHeader(LineTrackingStream stream) {
        if (!name.equalsIgnoreCase("")
                && !name.equalsIgnoreCase("")
                && !name.equalsIgnoreCase(""))
        {
            // 根节点先恢复默认格式
            if (parent == null) {
                stream.write(EscPosCommands.alignment(0));
                stream.write(EscPosCommands.textSize(1));
                stream.write(EscPosCommands.emptyBytes(false));
            }

            for (int index = 0; index < name.length(); ++index) {
                String key = name.substring(index, index + 1);
                stream.write(tagBytes.get(key));
            }
        }

    }

    /**
     * Before each text or image child, this rewrites the reset and the headers of every tag from
     * the root down. A later sibling therefore gets the right formatting back after an inner tag
     * changed it. Image tags instead move to a fresh line and write only their first child.
     */
    public void writeTo(LineTrackingStream stream) {
        int index;
        if (name.equalsIgnoreCase("")) {
            stream.write(10);
        } else if (name.equalsIgnoreCase("")) {
            if (!stream.atLineStart) {
                stream.write(10);
            }

            stream.write(new byte[0]);
        } else if (!name.equalsIgnoreCase("") && !name.equalsIgnoreCase("BASE64")) {
            for (index = 0; index < children.size(); ++index) {
                TagNode child = children.get(index);
                if (child instanceof TextNode || child.name.equalsIgnoreCase("")
                        || child.name.equalsIgnoreCase("BASE64"))
                {
                    // 从根节点到当前节点依次输出格式指令
                    ArrayList<TagNode> path = new ArrayList<TagNode>();

                    TagNode node;
                    // Walks the parent links and inserts each node at the front, so the path runs
                    // root first; for root R > B > C the headers are written R, B, C.
                    for (node = this; node != null; node = node.parent) {
                        path.add(0, node);
                    }

                    for (int pathIndex = 0; pathIndex < path.size(); ++pathIndex) {
                        path.get(pathIndex).writeHeader(stream);
                    }
                }

                child.writeTo(stream);
            }
        } else if (children.size() > 0) {
            if (!stream.atLineStart) {
                stream.write(10);
            }

            children.get(0).writeTo(stream);
        }

    }

    /**
     * Consumes characters from the front of the shared buffer. A closing tag ends this node, the
     * first opening tag names it, later opening tags start children, and other text becomes a
     * TextNode. The closing tag's name is not compared with this node's name.
     */
    public void parse(StringBuffer buffer) {
        while (buffer.length() > 0) {
            char ch = buffer.charAt(0);
            if (ch == '<') {
                // 结束标签
                if (buffer.charAt(1) == '/') {
                    // Drops "</", then deletes up to and including '>'; for example, "</b>x"
                    // leaves "x".
                    buffer.delete(0, 2);

                    while (ch != '>'
                            && buffer.length() > 0)
                    {
                        ch = buffer.charAt(0);
                        buffer.deleteCharAt(0);
                    }
                    break;
                }

                // 读取本节点的标签名
                if (name.length() == 0 && children.size() == 0) {
                    buffer.deleteCharAt(0);

                    for (ch = buffer.charAt(0); ch != '>'
                            && buffer.length() > 1; ch = buffer.charAt(0))
                    {
                        name += ch;
                        buffer.deleteCharAt(0);
                    }

                    buffer.deleteCharAt(0);
                    // Names that pass this test take no body and no closing tag, so the node ends
                    // right after its opening tag.
                    if (name.equalsIgnoreCase("") || name.equalsIgnoreCase("")) {
                        break;
                    }
                    continue;
                }

                // A nested tag gets this node as its parent and consumes its own content and
                // closing tag before this loop resumes.
                TagNode child = new TagNode(this);
                children.add(child);
                child.parse(buffer);
                continue;
            }

            TextNode textNode = new TextNode(this);
            children.add(textNode);
            textNode.parse(buffer);
        }

    }
}
