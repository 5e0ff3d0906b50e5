/*
 * Orders filled-in tag entries for output: entries sharing a base path are ordered by their
 * numeric index or attribute value, and all others by where their bracket-free path sits in the
 * configured tag order, using positions in a second list when either path is not configured.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.util.Comparator;
import java.util.List;

class TagPairComparator implements Comparator<TagPair> {

    /**
     * Fallback order; compare looks up bracket-free paths here with indexOf.
     */
    private final List posicaoOriginal;
    private final List xmlTagsSorted;

    TagPairComparator(List posicaoOriginal, List xmlTagsSorted) {
        this.posicaoOriginal = posicaoOriginal;
        this.xmlTagsSorted = xmlTagsSorted;
    }

    @Override
    public int compare(TagPair item1, TagPair item2) {

        if (item1 == null || item2 == null) {
            return 0;
        }

        String tagPath1 = item1.tagPath;
        String tagPath2 = item2.tagPath;

        if (tagPath1 == null || tagPath2 == null) {
            return 0;
        }

        // Mesmo caminho base: resolvo pelo índice/atributo da TAG
        if (TagPair.sameBasePath(tagPath1, tagPath2)) {
            String attValue1 = TagPair.getPathAttValue(TagPair.getBasePath(tagPath1), tagPath1);
            String attValue2 = TagPair.getPathAttValue(TagPair.getBasePath(tagPath2), tagPath2);
            if (attValue1 != null) {
                if (!attValue1.equals(attValue2)) {
                    try {
                        if (Integer.valueOf(attValue1) <= Integer.valueOf(attValue2)) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        //Tag sem atributos
        if (tagPath1.indexOf("[") > 0) {
            tagPath1 = TagPair.getSimplePath(tagPath1);
        }
        if (tagPath2.indexOf("[") > 0) {
            tagPath2 = TagPair.getSimplePath(tagPath2);
        }

        if (tagPath1.equals(tagPath2)) {
            return 0;
        }

        int idx1 = getSortedIndexOf(tagPath1);
        int idx2 = getSortedIndexOf(tagPath2);

        // Both indices then come from the same list, so they stay comparable; a path absent there
        // too gets -1 and sorts before the other.
        if ((idx1 == -1) || (idx2 == -1)) {
            //Se alguma não está no mapa de prioridade, ordeno em função da posição original
            idx1 = posicaoOriginal.indexOf(tagPath1);
            idx2 = posicaoOriginal.indexOf(tagPath2);
        }

        if (idx1 > idx2) {
            return 1;
        } else if (idx1 == idx2) {
            return 0;
        } else {
            return -1;
        }

    }

    /**
     * Tries the full path, then the path minus its last segment, so "det/prod" falls back to "det"
     * when only "det" is configured; a single-segment path is retried unchanged.
     */
    private int getSortedIndexOf(String tagPath) {
        int idx = xmlTagsSorted.indexOf(tagPath);
        if (idx == -1) {
            String[] path = tagPath.split("/");
            tagPath = path[0];
            for (int i = 1; i < (path.length - 1); i++) {
                tagPath += "/" + path[i];
            }
            idx = xmlTagsSorted.indexOf(tagPath);
        }
        return idx;
    }
}
