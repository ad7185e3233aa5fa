package com.veldano.util.ffmpeg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * An ffmpeg -filter_complex graph over input files and an output file: filter entries of the form
 * {@code [in1][in2]filter=opt1:opt2[out1]}, joined by ';'.
 */
public class FilterComplex {

	private final List<String> entries = new ArrayList<String>();

	/**
	 * The files are ffmpeg's -i and output arguments; the graph names them only by labels.
	 */
	public FilterComplex(List<Path> inputs, Path output) {
	}

	public FilterComplex(Path input, Path output) {
	}

	/**
	 * Adds a filter reading the input labels and writing the output labels, with its options.
	 */
	public void addFilterEntry(String filter, String[] inputLabels, String[] outputLabels, String... options) {
		StringBuilder entry = new StringBuilder();
		appendLabels(entry, inputLabels);
		entry.append(filter);
		for (int i = 0; i < options.length; i++) {
			entry.append(i == 0 ? '=' : ':').append(options[i]);
		}
		appendLabels(entry, outputLabels);
		entries.add(entry.toString());
	}

	private static void appendLabels(StringBuilder entry, String[] labels) {
		for (String label : labels) {
			entry.append(label.startsWith("[") ? label : "[" + label + "]");
		}
	}

	/**
	 * Returns the filter graph, the value of ffmpeg's -filter_complex option.
	 */
	@Override
	public String toString() {
		StringBuilder graph = new StringBuilder();
		for (String entry : entries) {
			if (graph.length() > 0) {
				graph.append(';');
			}
			graph.append(entry);
		}
		return graph.toString();
	}

	// Stands in for a string decoder whose texts were removed.
	static final class FilterComplexStrings {
		static final String decode(Object s) {
			return (String) s;
		}
	}

}
