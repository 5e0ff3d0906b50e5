package br.com.dorrenex.api.sefaz.xml;

import java.util.Comparator;
import java.util.List;

class TagPairComparator implements Comparator<AbsXMLBuilder.TagPair>
{
	final AbsXMLBuilder builder;
	private final List posicaoOriginal;
	
	TagPairComparator(AbsXMLBuilder builder, List posicaoOriginal)
	{
		this.builder = builder;
		this.posicaoOriginal = posicaoOriginal;
	}

	public int compare( AbsXMLBuilder.TagPair item1, AbsXMLBuilder.TagPair item2 )
	{
		// Null items or paths compare as equal.
		if((item1 == null) || (item2 == null)) return 0;

		String tagPath1 = item1.tagPath;
		String tagPath2 = item2.tagPath;

		// Tratar tags que não tenham path...
		if((tagPath1 == null) || (tagPath2 == null)) return 0;

		if(builder.sameBasePath(tagPath1, tagPath2))
		{
			String attValue1 = builder.getPathAttValue(AbsXMLBuilder.getTagElement(builder, tagPath1), tagPath1);
			String attValue2 = builder.getPathAttValue(AbsXMLBuilder.getTagElement(builder, tagPath2), tagPath2);
			// Entries sharing a base path but with different attribute values are ordered
			// numerically; non-numeric values fall through to path order.
			if((attValue1 != null) && (!attValue1.equals(attValue2)))
			{
				try
				{
					if(Integer.valueOf(attValue1) <= Integer.valueOf(attValue2)) return -1;
					return 1;
				}
				catch(Exception e){};
			}
		}

		// Indexed paths are reduced to their simple form before the configured-order lookup.
		if(tagPath1.indexOf("[") > 0) tagPath1 = builder.getSimplePath(tagPath1);
		if(tagPath2.indexOf("[") > 0) tagPath2 = builder.getSimplePath(tagPath2);

		if(tagPath1.equals(tagPath2)) return 0;
		
		int idx1 = getSortedIndexOf(tagPath1);
		int idx2 = getSortedIndexOf(tagPath2);

		// When either tag is outside the configured order, both fall back to their position in
		// posicaoOriginal.
		if((idx1 == -1) || (idx2 == -1))// Pelo menos uma TAG não está na lista ordenada.
		{
			idx1 = posicaoOriginal.indexOf(tagPath1);
			idx2 = posicaoOriginal.indexOf(tagPath2);
		}
		return (idx1 > idx2)? 1 : -1;
	}
	
	private int getSortedIndexOf(String tagPath)
	{
		int idx = AbsXMLBuilder.getSortedTags().indexOf(tagPath);
		// Retries with the last segment dropped, e.g. "dest/enderDest/xLgr" -> "dest/enderDest"; a
		// single-segment path is retried unchanged.
		if(idx == -1) // Tentar pegar pelo path "base" .... nó + elementos.
		{
			String[] path = tagPath.split("/");
			tagPath = path[0];
			for(int i = 1; i < path.length-1;i++)
			{
				tagPath = tagPath + "/" + path[i];
			}
			return AbsXMLBuilder.getSortedTags().indexOf(tagPath);
		}
		return idx;
	}
}
