/*
 * Holds one tag value keyed by its slash-separated path, plus static helpers that parse path
 * segments such as "item[@nItem='2']" or "det[3]". Equality uses tagPath alone, and a TagPair also
 * equals a String with the same path, which lets builders find entries with indexOf. ordenarTags
 * sorts a list in place into the order of a reference path list through compareTags. compareTags
 * orders entries of a repeated group by their numeric qualifier; for paths the reference lacks, it
 * falls back to parent position, then to the original order.
 */
package br.com.dorrenex.api.nfsenacional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagPair {
	public String tagPath;
	public Object value;
	public String maskFormat;
	public Integer posicao = -1;
	public boolean emptyValue;
	/**
	 * Element name is the text before the first "["; a segment without "[" is its own name.
	 */
	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");
	private static final boolean DEBUG = false;
	
	TagPair(String tagPath, Object value, String maskFormat, boolean emptyValue) {
		this.tagPath = tagPath;
		this.value = value;
		this.maskFormat = maskFormat;
		this.emptyValue = emptyValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return this.tagPath.equals(obj);
		}
		if (obj instanceof TagPair) {
			return this.tagPath.equals(((TagPair) obj).tagPath);
		}
		
		return false;
	}
	
	public String debugPrint() {
		return this.getClass().getSimpleName() + " TAG: \"" + this.tagPath + "\" VALUE: \"" + this.value + "\"";
	}
	
	static String getPathAttValue(String firstPath, String path) {
		String[] firstPathSplit = firstPath.split("/");
		String[] pathSplit = path.split("/");
		String istPathLastSplit = pathSplit[firstPathSplit.length - 1];
		return getAttValue(istPathLastSplit, getAttName(istPathLastSplit));
	}
	
	static boolean sameBasePath(String firstPath, String secondPath) {
		return getBasePath(firstPath).equals(getBasePath(secondPath));
	}
	
	/**
	 * Strips qualifiers from every segment but the first, e.g. "infDPS/det[2]/x" gives
	 * "infDPS/det/x".
	 */
	static String getSimplePath(String firstPath) {
		String[] split = firstPath.split("/");
		String firstSplit = split[0];
		int len = split.length;
		String simplePath = firstSplit;
		for (int i = 1; i < len; i++) {
			simplePath += "/" + getElementName(split[i]);
		}
		
		return simplePath;
	}
	
	/**
	 * Keeps segments only up to the first qualified one, e.g. "a/det[2]/x" gives "a/det", so paths
	 * inside one repeated group share a base.
	 */
	static String getBasePath(String firstPath) {
		String[] split = firstPath.split("/");
		String mainPathFirst = split[0];
		int len = split.length;
		String mainPath = mainPathFirst;
		for (int i = 1; i < len; i++) {
			mainPath += "/" + getElementName(split[i]);
			if (split[i].indexOf("[") >= 0) {
				break;
			}
		}
		return mainPath;
	}
	
	static String getElementName(String path) {
		Matcher matcher = ELENAME_REGEX.matcher(path);
		return matcher.find()? matcher.group(1) : path;
	}

	/**
	 * With no attribute name, returns the whole bracket text; otherwise returns the quoted value
	 * after "="; null when there is none.
	 */
	public static String getAttValue(String path, String attName) {
		String attValor = null;
		if (attName == null) {
			Matcher matcher = ATTINDEX_REGEX.matcher(path);
			if (matcher.find()) {
				attValor = matcher.group(1);
			}
		} else {
			Matcher matcher = ATTVALUE_REGEX.matcher(path);
			if (matcher.find()) {
				attValor = matcher.group(1);
			}
		}
		
		return attValor;
	}

	public static String getIndexNumber(String path) {
		Matcher matcher = INDEX_REGEX.matcher(path);
		if (matcher.find()) {
			return matcher.group(2);
		} else {
			return null;
		}
	}

	public static String getAttName(String path) {
		String attName = null;
		Matcher matcher = ATTNAME_REGEX.matcher(path);
		if (matcher.find()) {
			attName = matcher.group(1);
		} 
		return attName;
	}	
	
	/**
	 * Unknown paths are only reported; they stay in the list and are placed by the fallback rules
	 * in compareTags.
	 */
	static List<TagPair> ordenarTags(List<TagPair> pares, List<String> sortedTags) {

		for (TagPair tag : pares) {
			int indexOf = sortedTags.indexOf(TagPair.getSimplePath(tag.tagPath));
			if (indexOf < 0) {
				System.out.println("L2S-NFSEN-XML: TAG NÃO ENCONTRADA: \"" + tag.tagPath + "\" VALUE: \"" + tag.value + "\"");
			}
		}
		
		// precisa ficar *depois* da iteração acima, pois ela exibe as mensagens em ordem
		final List<TagPair> existingOrder = new ArrayList<>(pares.size());
		for (TagPair tp : pares) {
			existingOrder.add(tp);
		}
		Collections.sort(pares, new Comparator<TagPair>() {

			@Override
			public int compare(TagPair o1, TagPair o2) {
				return compareTags(o1, o2, existingOrder, sortedTags);
			}
		});
	
		return pares;
	}
	
	public static int compareTags(TagPair o1, TagPair o2, List<TagPair> existingOrder, List<String> sortedTags) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		
		String path1 = o1.tagPath;
		String path2 = o2.tagPath;
		if (path1 == null && path2 == null) {
			return 0;
		} else if (path1 == null) {
			return -1;
		} else if (path2 == null) {
			return 1;
		}

		// Entries of the same repeated group compare by their numeric qualifier, so item '2' comes
		// before item '10'; identical qualifiers, or ones that are not numeric, fall through to
		// the path comparison.
		if (TagPair.sameBasePath(path1, path2)) {
			String path1AttValue = TagPair.getPathAttValue(TagPair.getBasePath(path1), path1);
			String path2AttValue = TagPair.getPathAttValue(TagPair.getBasePath(path2), path2);
			if (path1AttValue != null && !path1AttValue.equals(path2AttValue)) {
				try {
					if (Integer.valueOf(path1AttValue) > Integer.valueOf(path2AttValue)) {
						return 1;
					} else {
						if (Integer.valueOf(path1AttValue).equals(Integer.valueOf(path2AttValue))) {
							return 0;
						} else {
							return -1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}							
			}
		}

		// Qualifiers are removed so that fields of different items compare by their position in
		// the reference list.
		if (path1.indexOf("[") > 0) {
			path1 = TagPair.getSimplePath(path1);
		}
		if (path2.indexOf("[") > 0) {
			path2 = TagPair.getSimplePath(path2);
		}
		
		if (path1.equals(path2)) {
			return 0;
		}
		
		int i1 = getSortedIndexOf(sortedTags, path1, false);
		int i2 = getSortedIndexOf(sortedTags, path2, false);
		if (i1 == -1 || i2 == -1) {
			// algum dos objetos não retornou posição (-1)
			if (getSortedIndexOf(sortedTags, path1, 1) != getSortedIndexOf(sortedTags, path2, 1)) {
				// se eles não são 'do mesmo pai', tentar colocá-los na ordem do pai, em vez da sequência original
				if (i1 == -1) {
					i1 = getSortedIndexOf(sortedTags, path1, true);
				}
				if (i2 == -1) {
					i2 = getSortedIndexOf(sortedTags, path2, true);
				}
			}
			
			// Still unplaced: keep the two in their original relative order.
			if (i1 == -1 || i2 == -1) {
				i1 = existingOrder.indexOf(o1);
				i2 = existingOrder.indexOf(o2);
			}
		}
		
		if (i1 > i2) {
			return 1;
		} else if (i1 == i2) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Index of the path, or, when self is true and the path is absent, of its nearest listed
	 * ancestor, found by dropping one trailing segment at a time down to the first segment; -1 if
	 * none match.
	 */
	private static int getSortedIndexOf(List<String> sortedTags, String path1, boolean self) {
		int idxPath1 = sortedTags.indexOf(path1);
		if (self && idxPath1 == -1) {
			int size = 1;
			String[] split = path1.split("/");
			do {
				String simplePath = split[0];
				for (int i = 1; i < split.length - size; i++) {
					simplePath += "/" + split[i];
				}
				idxPath1 = sortedTags.indexOf(simplePath);
				size++;
			} while (idxPath1 == -1 && size < split.length);
		}
		return idxPath1;
	}
	
	/**
	 * Same ancestor search but starting size segments up, so size 1 skips the path itself; used to
	 * tell whether two paths share their nearest listed parent.
	 */
	private static int getSortedIndexOf(List<String> sortedTags, String path1, int size) {
		int idxPath1;
		String[] split = path1.split("/");
		do {
			String simplePath = split[0];
			for (int i = 1; i < split.length - size; i++) {
				simplePath += "/" + split[i];
			}
			idxPath1 = sortedTags.indexOf(simplePath);
			size++;
		} while (idxPath1 == -1 && size < split.length);
		return idxPath1;
	}
}
