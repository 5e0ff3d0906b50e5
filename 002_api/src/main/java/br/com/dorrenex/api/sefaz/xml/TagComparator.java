/*
 * Orders the builder's TagPair entries for output. When outer.sameBasePath holds, unequal integer
 * attribute values decide the order first. Otherwise bracketed paths are reduced to their simple
 * form and ranked by position in the builder's configured tag list. If either path is missing
 * there, the posicaoOriginal list is used instead, and string order breaks remaining ties.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.util.Comparator;
import java.util.List;

class TagComparator implements Comparator<GNReXMLBuilder.TagPair> {
	
	final GNReXMLBuilder outer;

	private final List posicaoOriginal;

	TagComparator(GNReXMLBuilder builder, List list) {
		outer = builder;
		posicaoOriginal = list;
	}

	public int compare(GNReXMLBuilder.TagPair item1, GNReXMLBuilder.TagPair item2){
		if ( item1 == null || item2 == null ){
			return 0;
		}
		
		String tagPath1 = item1.tagPath;
		String tagPath2 = item2.tagPath;
		
		if ( tagPath1 == null || tagPath2 == null ){
			return 0;
		}
		
		if (outer.sameBasePath(tagPath1, tagPath2)){
			String attValue1 = outer.getPathAttValue(GNReXMLBuilder._findElement(outer, tagPath1), tagPath1);
			String attValue2 = outer.getPathAttValue(GNReXMLBuilder._findElement(outer, tagPath2), tagPath2);
			// If either value fails to parse as an integer, the exception is swallowed and the
			// positional rules below apply.
			if ( attValue1 != null && !attValue1.equals(attValue2) ){
				try {
					Integer v1 = Integer.valueOf(attValue1);
					Integer v2 = Integer.valueOf(attValue2);
					return v1<=v2 ? -1 : 1;
				} catch (Exception ex){}
			}
		}
		
		if ( tagPath1.indexOf("[") > 0 ){
			tagPath1 = outer.getSimplePath(tagPath1);
		}
		if ( tagPath2.indexOf("[") > 0 ){
			tagPath2 = outer.getSimplePath(tagPath2);
		}
		
		if (tagPath1.equals(tagPath2)){
			return 0;
		}
		
		int idx1 = getSortedIndexOf(tagPath1);
		int idx2 = getSortedIndexOf(tagPath2);
		if ( idx1 == -1 || idx2 == -1){
			idx1 = posicaoOriginal.indexOf(tagPath1);
			idx2 = posicaoOriginal.indexOf(tagPath2);
		}
		// Equal indexes, including both -1, fall back to lexicographic path order.
		return idx1 != idx2 ? (idx1 > idx2 ? 1 : -1) : tagPath1.compareTo(tagPath2);
	}
	
	private int getSortedIndexOf(String tagPath){
		int idx = GNReXMLBuilder._getXmlTagsSorted().indexOf(tagPath);
		if(idx == -1){
			// TAGs internas estão com search local.
			String[] path = tagPath.split("/");
			tagPath = path[0];
			for(int i = 1; i < path.length-1; i++){
				tagPath = tagPath+ "/" + path[i];
			}
			return GNReXMLBuilder._getXmlTagsSorted().indexOf( tagPath);
		} else {
			return idx;
		}
	}
}
