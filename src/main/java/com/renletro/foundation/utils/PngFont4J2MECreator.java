/*
 * Renders GBK characters with AWT into PNG strip images and writes a small metrics file for use as
 * a bitmap font. main measures the font, then calls drawCharsToImage once per lead byte 0x81..0xFE
 * with trails 0x40..0xFE, once for single codes 0x00..0x100 and once more for lead 0xA3. It
 * finishes by writing three ints of metrics. Each drawCharsToImage call splits its range into two
 * images named after the lead code, and initGraphics gives each image the same hints and black
 * text.
 */
package com.renletro.foundation.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class PngFont4J2MECreator {
    static int start1 = 0x81; static int end1 = 0xFE;
    static int start2 = 0x40; static int end2 = 0xFE;
    
    static CharBitmap[][] charBitMap = new CharBitmap[end1-start1+2][end2-start2+2];

    public static void main(String[] args) throws Exception {
        // The 10x10 image only supplies a Graphics from which FontMetrics are read; nothing is
        // drawn on it.
        BufferedImage tmp = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Font font = new Font("宋体", Font.PLAIN, 14);
        Graphics tmpG = tmp.getGraphics();
        tmpG.setFont(font);
        FontMetrics fm = tmpG.getFontMetrics();
        for (int i = start1; i <= end1; i++) {
            drawCharsToImage(fm, i, start2, end2);
        }
        drawCharsToImage(fm, 0x00, 0x00, 0x100);
        // Lead 0xA3 was already drawn in the loop above with trails 0x40..0xFE, so this call
        // writes 163-1.png and 163-2.png again, and its narrower range is what stays on disk.
        drawCharsToImage(fm, 0xA3, 0xA1, 0xFE); //在大陆的编码里，所有0xA3 0xA1 - 0xA3 0xFE的都是ASCII对应的全角字符。

        DataOutputStream out = new DataOutputStream(new FileOutputStream("F:/Test/resv2/charsetinfo.dat"));
        // DataOutputStream writes each int as four big-endian bytes, so a reader must take the
        // half-width advance, the full-width advance and the line height in this order.
        out.writeInt(fm.stringWidth("A"));
        out.writeInt(fm.stringWidth("汉"));
        out.writeInt(fm.getHeight());
        out.close();
    }

    static void printWord(int start, int end) throws Exception {
        System.out.println("共有" + (end-start) + "个字符");
        //每个字符都输出
        for (int i = start; i <= end; i++) {
            byte[] tmp = ByteUtil.intToBytes(i);
            System.out.print(new String(new byte[] { tmp[2], tmp[3] }, "GBK"));
        }
        System.out.println();
    }

    /**
     * Places lead and trail at indices 2 and 3 of a zeroed four-byte array, converts it with
     * ByteUtil.bytesToInt and narrows the result to char, so the result is the byte pair as a
     * number rather than a GBK-decoded character.
     */
    static char buildWord(byte lead, byte trail) throws Exception {
        byte[] bs = new byte[4];
        bs[2] = lead; bs[3] = trail;
        int i = ByteUtil.bytesToInt(bs);
        return (char)i;
    }

    static class CharBitmap {
        /** 图片的二进制数据 **/
        byte[] bitMap;

        public CharBitmap(byte[] bitMap) {
            super();
            this.bitMap = bitMap;
        }
    }

    /**
     * Draws one character into a PNG sized to its own advance width and line height. A positive
     * lead decodes the lead/trail pair as GBK, while otherwise trail is taken as a char code, and
     * the file name comes from trail alone.
     */
    static void drawChar(FontMetrics fm, int lead, int trail, File dir) throws Exception {
        String str = "";
        if (lead > 0) {
            str = new String(new byte[] { (byte) lead, (byte) trail }, "GBK");
        } else {
            str = String.valueOf((char)trail);
        }
        System.out.print(str);
        int width = fm.stringWidth(str);
        int height = fm.getHeight();
        int baseline = (int)Math.ceil(fm.getMaxAscent());
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        g.setPaintMode();

        g.setColor(new Color(0xFF0000));
        g.setFont(fm.getFont());
        g.drawString(str, 0, baseline);
        ImageIO.write(img, "png", new File(dir, trail + ".png"));
    }

    /**
     * Draws codes lowCodeStart..lowCodeEnd side by side in two strips split at the midpoint, with
     * each strip sized for half the range in slots of one reference width. Example for 0x40..0xFE:
     * middleCode=(254+64)/2=159 and imgWidth=(190/2+1)*w=96w, so codes 64..159 go to <lead>-1.png
     * and 160..254 to <lead>-2.png.
     */
    static void drawCharsToImage(FontMetrics fm, int hideCode, int lowCodeStart, int lowCodeEnd) throws Exception {
        File dir = new File("F:/Test/resv2/");
        dir.mkdirs();
        String str = "";
        int height = fm.getHeight();
        int baseline = (int)Math.ceil(fm.getMaxAscent());
        int initFontWidth = 0;
        if (hideCode <= 0) {
            initFontWidth = fm.stringWidth("A");
        } else {
            initFontWidth = fm.stringWidth("汉");
        }
        int middleCode = (lowCodeEnd + lowCodeStart) / 2;
        int imgWidth = ((lowCodeEnd - lowCodeStart)/2 + 1)*initFontWidth;
        BufferedImage img = new BufferedImage(imgWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        initGraphics(g);
        g.setFont(fm.getFont());
        int xcor = 0;
        for (int i = lowCodeStart; i <= lowCodeEnd; i++) {
            if (hideCode > 0) {
                str = new String(new byte[] { (byte) hideCode, (byte) i }, "GBK");
            } else {
                str = String.valueOf((char) i);
            }
            int width = fm.stringWidth(str);
            g.drawString(str, xcor, baseline);
            xcor += width;
            // At the midpoint the first strip is saved and replaced by a fresh image and Graphics,
            // so the second half starts again at x 0.
            if (i == middleCode) {
                ImageIO.write(img, "png", new File(dir, hideCode + "-1.png"));
                xcor = 0;
                img = new BufferedImage(imgWidth, height, BufferedImage.TYPE_INT_ARGB);
                g = (Graphics2D) img.getGraphics();
                initGraphics(g);
                g.setFont(fm.getFont());
            }
        }
        ImageIO.write(img, "png", new File(dir, hideCode + "-2.png"));
    }
    
    /**
     * With text antialiasing off, glyph pixels are solid text colour against the transparent ARGB
     * background.
     */
    static void initGraphics(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        g.setPaintMode();
        g.setColor(Color.black);
    }
}
