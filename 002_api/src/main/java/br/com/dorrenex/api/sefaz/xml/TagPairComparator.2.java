/*
 * Orders TagPair entries for output. When two paths share a base path and carry different numeric
 * attribute values, the smaller value comes first. Otherwise both paths are reduced with
 * TagPair.getSimplePath and ordered by their configured index, falling back to their positions in
 * posicaoOriginal when either index is unknown. Null items or paths, and equal reduced paths,
 * compare as 0.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder.TagPair;

class TagPairComparator implements Comparator<TagPair> {
	final NFeXMLBuilder builder;
	private final List posicaoOriginal;

	TagPairComparator(NFeXMLBuilder builder, List posicaoOriginal) {
		this.builder = builder;
		this.posicaoOriginal = posicaoOriginal;
	}

	public int compare(TagPair item1, TagPair item2) {
		if (item1 == null || item2 == null)
			return 0;

		final String tagPath1 = item1.tagPath, tagPath2 = item2.tagPath;
		if (tagPath1 == null || tagPath2 == null)
			return 0;

		if (TagPair.sameBasePath(tagPath1, tagPath2)) {
			final String attValue1 = TagPair.getPathAttValue(TagPair.getBasePath(tagPath1), tagPath1);
			final String attValue2 = TagPair.getPathAttValue(TagPair.getBasePath(tagPath2), tagPath2);
			if (attValue1 != null && !attValue1.equals(attValue2)) {
				try {
					// A non-numeric value throws, the exception is caught, and the pair falls
					// through to path ordering.
					if (Integer.valueOf(attValue1) <= Integer.valueOf(attValue2)) {
						return -1;
					}
					return  1;
				} catch (Exception e) {}
			}
		}
		String tagPath1B = tagPath1;
		if (tagPath1B.indexOf("[") > 0) tagPath1B = TagPair.getSimplePath(tagPath1B);
		String tagPath2B = tagPath2;
		if (tagPath2B.indexOf("[") > 0) tagPath2B = TagPair.getSimplePath(tagPath2B);
		
		if (tagPath1B.equals(tagPath2B))
			return 0;

		int idx1 = getSortedIndexOf(tagPath1B);
		int idx2 = getSortedIndexOf(tagPath2B);
		if (idx1 == -1 || idx2 == -1) {
			idx1 = posicaoOriginal.indexOf(tagPath1B);
			idx2 = posicaoOriginal.indexOf(tagPath2B);
		}
		// Different reduced paths never compare as 0: equal indexes, both -1 included, give -1.
		if (idx1 > idx2) {
			return 1;
		}
		return -1;
	}

	/**
	 * Tries the path as a key of getXmlTagsMap(), then retries without its last segment, so
	 * "a/b/c" is retried as "a/b"; -1 means neither key was found.
	 */
	private int getSortedIndexOf(String tagPath) {
		int idx = NFeXMLBuilder.getXmlTagsMap().containsKey(tagPath)
					? Integer.valueOf((String) ((Map) NFeXMLBuilder.getXmlTagsMap().get(tagPath)).get("index"))
					: -1;
				if (idx == -1) {
					String[] path = tagPath.split("/");
					tagPath = path[0];
					for (int i = 1; i < path.length - 1; i++) {
						tagPath += "/" + path[i];
					}
					idx = NFeXMLBuilder.getXmlTagsMap().containsKey(tagPath)
						? Integer.valueOf((String) ((Map) NFeXMLBuilder.getXmlTagsMap().get(tagPath)).get("index"))
						: -1;
				} else {
					return idx;
				}
				return idx;
	}
}
