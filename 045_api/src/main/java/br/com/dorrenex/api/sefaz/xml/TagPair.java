/*
 * Holds one XML value keyed by a slash-separated tag path, and puts lists of such pairs into
 * document order. Path segments may carry an index such as "[2]" or an attribute predicate such as
 * "[@n='2']", which the static helpers strip or extract. ordernarTags bubble-sorts a list in place
 * with compareTags. compareTags orders items of the same repeated block by their numeric index,
 * then by where the path or its nearest listed ancestor sits in a caller-supplied ordered path
 * list, and otherwise by the items' positions before sorting. ordernarTagsO does the same through
 * Collections.sort, with a comparator that lacks the ancestor search.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagPair {
	public String tagPath;
	public Object value;
	public String maskFormat;
	public Integer posicao = -1;
	public boolean emptyValue;
	
	TagPair(String tagPath, Object value, String maskFormat, boolean emptyValue) {
		this.tagPath = tagPath;
		this.value = value;
		this.maskFormat = maskFormat;
		this.emptyValue = emptyValue;
	}
	
	/**
	 * Compares only tagPath and ignores value and mask, so posicaoOriginal.indexOf in the sort
	 * code returns the first pair with the same path.
	 */
	@Override
	public boolean equals(Object o){
		if (o instanceof String)
			return tagPath.equals(o);
		else if (o instanceof TagPair)
			return tagPath.equals(((TagPair)o).tagPath);
		else
			return false;
	}
	
	public String debugPrint() {
		return getClass().getSimpleName() + " TAG: \"" + tagPath + "\" VALUE: " + value;
	}
	
	static String getPathAttValue(String basePath, String fullPath) {
		// os paths devem ser iguais
		String[] bPath = basePath.split("/");
		String[] fPath = fullPath.split("/");
		String textPart = fPath[bPath.length -1];

		String attName = TagPair.getAttName(textPart);
		return TagPair.getAttValue(textPart,attName);
	}
	
	static boolean sameBasePath(String tagPath1, String tagPath2) {
		return getBasePath(tagPath1).equals(getBasePath(tagPath2));
	}

	static String getSimplePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for (int i=1; i<path.length; i++) {
			tagPath += "/" + getElementName(path[i]);
		}
		return tagPath;
	}
	
	/**
	 * Like getSimplePath, but stops after the first bracketed segment, so "a/b[2]/c" gives "a/b".
	 * A path with no brackets comes back fully simplified. Two paths share a base when they sit in
	 * the same repeated block.
	 */
	static String getBasePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for (int i=1; i<path.length; i++) {
			tagPath += "/" + getElementName(path[i]);
			
			if (path[i].indexOf("[")>=0)
				break;
		}
		return tagPath;
	}
			
	
	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	/**
	 * The lazy match stops at the first "[", so "b[2]" gives "b"; a name without "[" is returned
	 * unchanged.
	 */
	static String getElementName(String nodeName) { // a primeira parte do elemento
		Matcher matcher = ELENAME_REGEX.matcher(nodeName);
	    if (matcher.find())
	        return matcher.group(1);
	    else
	    	return nodeName;
	}
	
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");
	/**
	 * attName only selects the mode. When it is null, the text of the first [...] pair is
	 * returned; otherwise the text between the quotes after the first "=". Returns null when the
	 * pattern is absent.
	 */
	public static String getAttValue(String nodeName, String attName) {
		if (attName == null) {
			// no caso de nao ser um atributo, mas apenas um index...
			Matcher matcher = ATTINDEX_REGEX.matcher(nodeName);
		    if (matcher.find())
		        return matcher.group(1);
		}
		else {
			// é um atributo...
			Matcher matcher = ATTVALUE_REGEX.matcher(nodeName);
		    if (matcher.find())
		        return matcher.group(1);
		}
		return null; 
	}
	
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	public static String getIndexNumber(String nodeName) {
		Matcher matcher = INDEX_REGEX.matcher(nodeName);
	    if (matcher.find())
	        return matcher.group(2);
	    else
	    	return null;
	}
		
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");
	private static final boolean DEBUG = false;
	public static String getAttName(String nodeName) { // o nome do atributo
		Matcher matcher = ATTNAME_REGEX.matcher(nodeName);
	    if (matcher.find())
	        return matcher.group(1);
	    else
	    	return null;
	}

	/**
	 * Sorts values in place and returns the same list. posicaoOriginal snapshots the input order
	 * first, because compareTags falls back to it and values changes while sorting. Neighbours are
	 * swapped only on a strictly positive result, so pairs that compare equal keep their relative
	 * order.
	 */
	static List<TagPair> ordernarTags(List<TagPair> values, List<String> XML_TAGS_SORTED) {
		
		List<TagPair> posicaoOriginal = new ArrayList<TagPair>(values.size());
		for(Iterator<TagPair> i = values.iterator(); i.hasNext(); ) {
			TagPair tp = i.next();
			posicaoOriginal.add(tp);
		}
		int n = values.size();
	    for (int c = 0 ; c < ( n - 1 ); c++)
	      {
	        for (int j = 1 ; j < n-c ; j++)
	        {
	          TagPair t1 = values.get(j-1);
	          TagPair t2 = values.get(j);
	          int r = compareTags(t1,t2,posicaoOriginal, XML_TAGS_SORTED);
	          if (r > 0) {
	        	  values.set(j-1, t2);
	        	  values.set(j, t1);
	          }
	        }
	      }	

		return values;

	}

	/**
	 * Same ordering through Collections.sort, except that when either path is missing from
	 * XML_TAGS_SORTED it goes straight to the original positions without searching further
	 * ancestors.
	 */
	static List<TagPair> ordernarTagsO(List<TagPair> values, final List<String> XML_TAGS_SORTED) {
		List<TagPair> posicaoOriginal = new ArrayList<TagPair>(values.size());
		for(Iterator<TagPair> i = values.iterator(); i.hasNext(); ) {
			TagPair tp = i.next();
			posicaoOriginal.add(tp);
		}
		
		Comparator<? super TagPair> xmlComparator = new Comparator<TagPair>() {
			@Override
			public int compare(TagPair item1, TagPair item2) {
				
				if (item1 == null || item2 == null)
					return 0;

				String tagPath1 = item1.tagPath;
				String tagPath2 = item2.tagPath;
				
				if (tagPath1 == null || tagPath2 == null)
					return 0;

				if (sameBasePath(tagPath1,tagPath2)) {
					// trata-se do mesmo bloco, logo deve ser ordenado pela sequencia...
					String attValue1 = TagPair.getPathAttValue(getBasePath(tagPath1), tagPath1);
					String attValue2 = TagPair.getPathAttValue(getBasePath(tagPath2), tagPath2);
					
					if (attValue1 != null && !attValue1.equals(attValue2)) {
						try {
							if (Integer.valueOf(attValue1) <= Integer.valueOf(attValue2))
								return -1;
							else
								return 1;
						} catch (Exception e) {}
					}
				}

				
				if (tagPath1.indexOf("[") > 0) // verifica se ha um indexador (mesmo indice)
					tagPath1 = getSimplePath(tagPath1);
				if (tagPath2.indexOf("[") > 0)
					tagPath2 = getSimplePath(tagPath2);
				
				if (tagPath1.equals(tagPath2))
					return 0;
				
				// tem que resolver. primeiro busca se acha o caminho completo
				int idx1 = getSortedIndexOf(tagPath1);
				int idx2 = getSortedIndexOf(tagPath2);

				if (idx1 == -1 || idx2 == -1) {
					// se nao encontrou, tem que adotar o segundo caminho, sem repeticao...
					idx1 = posicaoOriginal.indexOf(item1);
					idx2 = posicaoOriginal.indexOf(item2);
				}
				
				if (idx1 > idx2)
					return 1;
				else if (idx1 < idx2)
					return -1;
				else
					return 0;
			}

			private int getSortedIndexOf(String tagPath) {
				// primeiro busca se acha o caminho completo
				int idx = XML_TAGS_SORTED.indexOf(tagPath);
				if (idx == -1) {
					// se nao encontrou, tem que adotar o segundo caminho, sem repeticao...
					String[] path = tagPath.split("/");
					tagPath = path[0];
					for (int i=1; i<path.length-1; i++)
						tagPath += "/" + path[i];
					idx = XML_TAGS_SORTED.indexOf(tagPath);
					return idx;
				}
				return idx;
			}
			
		};
		Collections.sort(values,xmlComparator);
		return values;
	}

	/**
	 * Decides order in three stages, returning at the first that separates the items: numeric
	 * index within a shared block, then index in XML_TAGS_SORTED, then position in
	 * posicaoOriginal. Null items or null paths compare as equal.
	 */
	public static int compareTags(TagPair item1, TagPair item2, List<TagPair> posicaoOriginal, List<String> XML_TAGS_SORTED) {
		if (item1 == null || item2 == null)
			return 0;

		String tagPath1 = item1.tagPath;
		String tagPath2 = item2.tagPath;
		
		if (tagPath1 == null || tagPath2 == null) {
			return 0;
		}

		if (sameBasePath(tagPath1,tagPath2)) {
			// trata-se do mesmo bloco, logo deve ser ordenado pela sequencia...
			String attValue1 = TagPair.getPathAttValue(getBasePath(tagPath1), tagPath1);
			String attValue2 = TagPair.getPathAttValue(getBasePath(tagPath2), tagPath2);
			
			// Example: "a/b[@n='2']/c" and "a/b[@n='10']/d" share base "a/b" and yield 2 and 10,
			// so the first sorts earlier; comparing as Integer keeps "10" from preceding "2". A
			// null attValue2 or non-numeric text throws inside the try and falls through to the
			// path stages.
			if (attValue1 != null && !attValue1.equals(attValue2)) {
				try {
					if (Integer.valueOf(attValue1) <= Integer.valueOf(attValue2))
						return -1;
					else
						return 1;
				} catch (Exception e) {}
			}
		}

		
		// Indexes are dropped so that repeated elements match a single entry in XML_TAGS_SORTED;
		// identical simplified paths then compare as equal.
		if (tagPath1.indexOf("[") > 0) // verifica se ha um indexador (mesmo indice)
			tagPath1 = getSimplePath(tagPath1);
		if (tagPath2.indexOf("[") > 0)
			tagPath2 = getSimplePath(tagPath2);
		
		if (tagPath1.equals(tagPath2))
			return 0;
		
		// tem que resolver. primeiro busca se acha o caminho completo
		int idx1 = getSortedIndexOf(XML_TAGS_SORTED,tagPath1);
		int idx2 = getSortedIndexOf(XML_TAGS_SORTED,tagPath2);

		if (idx1 == -1 || idx2 == -1) {
			// se nao encontrou, tem que adotar o segundo caminho, sem repeticao...
			int pIndex1 = idx1 == -1? getSortedIndexOfParent(XML_TAGS_SORTED,tagPath1): idx1;
			int pIndex2 = idx2 == -1? getSortedIndexOfParent(XML_TAGS_SORTED,tagPath2): idx2;
			
			// If an ancestor is still missing, or both land on the same index, the list cannot
			// separate them, so the input positions decide.
			if (pIndex1 == -1 || pIndex2 == -1 || pIndex2 == pIndex1) {
				idx1 = posicaoOriginal.indexOf(item1);
				idx2 = posicaoOriginal.indexOf(item2);
			} else 
			if (pIndex1 > pIndex2)
				return 1;
			else
			if (pIndex1 < pIndex2)
				return -1;
						
		}
		
		if (idx1 > idx2)
			return 1;
		else
		if (idx1 == idx2)
			return 0;
		else
			return -1;
	}
	
	/**
	 * For a single-segment path the fallback rebuilds the same path and still returns -1.
	 */
	private static int getSortedIndexOf(List<String> XML_TAGS_SORTED, String tagPath) {
		// primeiro busca se acha o caminho completo
		int idx = XML_TAGS_SORTED.indexOf(tagPath);
		if (idx == -1) {
			// se nao encontrou, tem que adotar o segundo caminho, sem repeticao...
			String[] path = tagPath.split("/");
			tagPath = path[0];
			for (int i=1; i<path.length-1; i++)
				tagPath += "/" + path[i];
			idx = XML_TAGS_SORTED.indexOf(tagPath);
			return idx;
		}
		return idx;
	}

	/**
	 * Tries ever shorter prefixes, dropping one, then two, then more trailing segments down to the
	 * first segment alone. Returns the index of the first prefix that is listed, or -1 if none is.
	 */
	private static int getSortedIndexOfParent(List<String> XML_TAGS_SORTED,
			String tagPath) {
		// se nao encontrou, tem que adotar o segundo caminho, sem repeticao...
		String[] path = tagPath.split("/");
		tagPath = path[0];
		int idx = -1;
		
		for (int delta = 1; delta < path.length; delta++) {
			tagPath = path[0];
			for (int i=1; i<path.length-delta; i++)
				tagPath += "/" + path[i];

			idx = XML_TAGS_SORTED.indexOf(tagPath);
			if (idx != -1)
				return idx;
		}
		return idx;
	}
	

}
