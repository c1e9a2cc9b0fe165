/*
 * Leaf that holds the raw text between tags; how it prints depends on its parent's tag. One tag
 * renders the text as a QR code bitmap, BASE64 decodes it as an image, and any other parent writes
 * the encoded text bytes. Both bitmaps go through the raster encoder and are recycled right after
 * writing.
 */
package com.bririvo.Modules.posPrinter.document;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.command.EscPosCommands;
import com.bririvo.Modules.posPrinter.discovery.BluetoothDiscovery;

import java.io.UnsupportedEncodingException;

public final class TextNode extends TagNode {

    private String content = "";

    TextNode(TagNode parentNode) {
        super(parentNode);
    }

    @Override
    public final void writeTo(LineTrackingStream stream) {
        if (parent.name.equalsIgnoreCase("")) {
            // Default QR side length in pixels when no prefix is given.
            int size = 350;
            // 可选前缀 "(n)" 指定图像宽高
            if (content.startsWith("(")) {
                try {
                    // For example, "(200)abc" gives prefix "(200)", content "abc" and size 200.
                    // "(x)abc" still strips the prefix but keeps 350, because the parse fails
                    // after content is reassigned.
                    String prefix = content.substring(0, content.indexOf(")") + 1);
                    content = content.substring(prefix.length());
                    size = Integer.parseInt(prefix.substring(1, prefix.length() - 1));
                } catch (Exception e) {
                    // 尺寸无效时使用默认值
                }
            }

            Bitmap qrBitmap = BluetoothDiscovery.createQrCode(content, size, size, null);
            stream.write(EscPosCommands.rasterImage(qrBitmap));
            qrBitmap.recycle();
        } else if (parent.name.equalsIgnoreCase("BASE64")) {
            Bitmap imageBitmap = BluetoothDiscovery.decodeBase64Bitmap(content);
            stream.write(EscPosCommands.rasterImage(imageBitmap));
            imageBitmap.recycle();
        } else if (content.length() > 0) {
            try {
                stream.write(content.getBytes(""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void parse(StringBuffer buffer) {
        // Stops before '<' without consuming it, so the enclosing TagNode parse sees the tag.
        while (buffer.length() > 0) {
            char ch = buffer.charAt(0);
            if (ch == '<') {
                break;
            }

            content += ch;
            buffer.deleteCharAt(0);
        }

    }
}
