/*
 * An HTML fragment is drawn to a PNG file: a Swing JLabel lays out the HTML, the label is painted
 * onto an image of its preferred size, and the image is written to pngName. Write failures are
 * logged, not thrown.
 */
package com.prilano.plugin.DueDateReminder.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class XHtmlUtil {

    public static void htmlToImage(String htmlString, String pngName, String base64Img) {
        JLabel label = new JLabel();
        label.setText("<html><head><meta charset=\"UTF-8\"><style>body {font-family: \"SimSun\", sans-serif;}</style></head><body>" + htmlString + "</body></html>");
        label.setSize(label.getPreferredSize().width, label.getPreferredSize().height);
        //直接绘制一个和图标文字等大的图片
        BufferedImage image = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();

        // 白色背景
        g2.setColor(Color.white);
        // A new TYPE_INT_RGB image starts black, so it is filled white before the label paints its
        // text.
        g2.fillRect(0, 0, label.getWidth(), label.getHeight());

        label.paint(g2);
        g2.dispose();

        //保存为png文件
        try {
            ImageIO.write(image, "PNG", new File(pngName));
        } catch (IOException e) {
            log.error("保存图片到文件失败!", e);
        }
    }
}
