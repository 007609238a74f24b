/*
 * Reads a Base64 text file, decodes it with the JDK-internal BASE64Decoder into image bytes, lets
 * ImageIO parse them, and shows the image in a Swing window.
 */
package com.renletro.test;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import sun.misc.BASE64Decoder;

public class Base64Test {
	public static void main(String[] args) throws Exception{
		File f = new File("/Users/user/Temp/2012/12/JDK.txt");
		FileInputStream in = new FileInputStream(f);
		BASE64Decoder decoder = new BASE64Decoder();
		// decodeBuffer consumes the whole stream first; ImageIO.read returns null when no
		// registered reader recognises the bytes.
		Image img = ImageIO.read(new ByteArrayInputStream(decoder.decodeBuffer(in)));
		in.close();
		JFrame frame = new JFrame();
		// Closing the window ends the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container c = frame.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(new JLabel(new ImageIcon(img)));
		frame.setVisible(true);
	}

}
