package it.ralvanex.ca.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Filtro per estensione dei file di un JFileChooser; il lavoro lo fa FileNameExtensionFilter del JDK */
public class MyFileNameExtensionFilter extends FileFilter {

	private final FileNameExtensionFilter filter;

	public MyFileNameExtensionFilter(String description, String... extensions) {
		filter = new FileNameExtensionFilter(description, extensions);
	}

	@Override
	public boolean accept(File f) {
		return filter.accept(f);
	}

	@Override
	public String getDescription() {
		return filter.getDescription();
	}
}
