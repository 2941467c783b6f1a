/*
 * Records strokes as compact SVG path text with whole-pixel points, writes a standalone SVG with
 * toSvg, reads size and data back with loadSvg, and rebuilds an Android Path with toPath. Being
 * Serializable, it can be kept in a Bundle.
 */
package com.brinorio.android;

import android.graphics.Path;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A drawn path kept as SVG path data ("M x y L x y ...") with the size of the area it was drawn on.
 */
public class SerializablePath implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern VIEW_BOX = Pattern.compile("viewBox=\"0 0 ([0-9.]+) ([0-9.]+)\"");
	private static final Pattern DATA = Pattern.compile("\\sd=\"([^\"]*)\"");

	private StringBuilder data = new StringBuilder();
	private float width;
	private float height;

	public void moveTo(float x, float y) {
		// Points are rounded and commands written with no separator between them, as in "M10 20L31
		// 40"; toPath splits on the letters M and L.
		data.append('M').append(Math.round(x)).append(' ').append(Math.round(y));
	}

	public void lineTo(float x, float y) {
		data.append('L').append(Math.round(x)).append(' ').append(Math.round(y));
	}

	public void clear() {
		data.setLength(0);
	}

	public boolean isEmpty() {
		return data.length() == 0;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public String toSvg() {
		int w = Math.round(width);
		int h = Math.round(height);
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h
				+ "\"><path d=\"" + data + "\" fill=\"none\" stroke=\"#000000\" stroke-width=\"3\""
				+ " stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
	}

	/**
	 * Reads the viewBox size and the path data of the first path of an SVG written by toSvg.
	 */
	public void loadSvg(String svg) {
		// The data is cleared even when no path matches, but an SVG with no matching viewBox keeps
		// the old size.
		clear();
		Matcher box = VIEW_BOX.matcher(svg);
		if (box.find()) {
			setSize(Float.parseFloat(box.group(1)), Float.parseFloat(box.group(2)));
		}
		Matcher path = DATA.matcher(svg);
		if (path.find()) {
			data.append(path.group(1));
		}
	}

	public Path toPath() {
		Path path = new Path();
		// The lookahead splits before each M or L without consuming it, so "M10 20L31 40" gives
		// "M10 20" and "L31 40"; any empty piece is skipped below.
		String[] commands = data.toString().split("(?=[ML])");
		for (String command : commands) {
			if (command.length() == 0) {
				continue;
			}
			// The two numbers may be split by spaces or commas.
			String[] xy = command.substring(1).trim().split("[ ,]+");
			float x = Float.parseFloat(xy[0]);
			float y = Float.parseFloat(xy[1]);
			if (command.charAt(0) == 'M') {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		return path;
	}
}
