/*
 * Holds one value meant for an XML tag addressed by a slash-separated path, plus the static path
 * helpers that put such pairs in document order. A path segment may carry a bracket qualifier: a
 * numeric index such as det[2], or an attribute test such as det[@nItem='3']. The helpers remove
 * these qualifiers, cut a path at its first qualified segment, or read out the index or attribute
 * value. ordernarTags drives the sort: it snapshots the incoming order, then calls compareTags
 * over and over. compareTags ranks two pairs by qualifier value when they share a base path, then
 * by position in a caller-supplied list of simple paths, and last by the snapshot order.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.util.ArrayList;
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
       

    TagPair(String pathType, Object value, String maskFormat, boolean emptyValue) {
        this.tagPath = pathType;
        this.value = value;
        this.maskFormat = maskFormat;
        this.emptyValue = emptyValue;
    }

    /**
     * Matches either a raw path String or another pair with the same tagPath, ignoring value and
     * mask, so List.indexOf over pairs finds the first pair with an equal path, not necessarily
     * the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return this.tagPath.equals(o);
        }
        if (o instanceof TagPair) {
            return (this.tagPath.equals(((TagPair) o).tagPath));
        }
        return false;
    }

    public String debugPrint() {
        return this.getClass().getSimpleName() + " TAG: \"" + this.tagPath + "\" VALUE: \"" + value + "\"";
    }

    static String getPathAttValue(String basePath, String fullPath) {

        String[] bPath = basePath.split("/");
        String[] fPath = fullPath.split("/");
        
        // The base path ends with the first qualified segment, so the segment at its last index is
        // the one holding the qualifier.
        String textPart = fPath[bPath.length - 1];

        String attName = getAttName(textPart);
        String attValue = getAttValue(textPart, attName);

        return attValue;
    }

    static boolean sameBasePath(String tagPath1, String tagPath2) {
        return (getBasePath(tagPath1).equals(getBasePath(tagPath2)));
    }

    /**
     * Keeps the first segment as written and strips brackets from every later one, e.g.
     * "NFe/infNFe/det[2]/prod" becomes "NFe/infNFe/det/prod".
     */
    static String getSimplePath(String tagPath) {
        String[] path = tagPath.split("/");
        tagPath = path[0];
        for (int i = 1; i < path.length; i++) {
            tagPath += "/" + getElementName(path[i]);
        }
        return tagPath;
    }

    /**
     * Same stripping, but stops after the first segment that had a '[' (the first segment is never
     * checked), e.g. "NFe/infNFe/det[2]/prod" becomes "NFe/infNFe/det".
     */
    static String getBasePath(String tagPath) {
        String[] path = tagPath.split("/");
        tagPath = path[0];
        for (int i = 1; i < path.length; i++) {
            tagPath += "/" + getElementName(path[i]);
            if (path[i].indexOf("[") >= 0) {
                break;
            }
        }
        return tagPath;
    }

    /**
     * Lazy match up to the first '[', so a segment without brackets comes back unchanged from
     * getElementName.
     */
    private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");

    static String getElementName(String nodeName) {
        Matcher matcher = ELENAME_REGEX.matcher(nodeName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return nodeName;
    }

    private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
    private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");

    public static String getAttValue(String nodeName, String attName) {
        Matcher matcher;
        if (attName == null) {
            matcher = ATTINDEX_REGEX.matcher(nodeName);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } else {
            matcher = ATTVALUE_REGEX.matcher(nodeName);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }
    
    private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
    public static String getIndexNumber(String nodeName) {
        Matcher matcher = INDEX_REGEX.matcher(nodeName);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return null;
    }
    

    private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");
    
    public static String getAttName(String nodeName) {
        Matcher matcher;
        matcher = ATTNAME_REGEX.matcher(nodeName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    
    private static final boolean DEBUG = false;

    /**
     * Sorts values in place and returns that same list, so it must be mutable; XML_TAGS_SORTED
     * lists simple paths in the order the document needs.
     */
    static List<TagPair> ordernarTags(List<TagPair> values, List<String> XML_TAGS_SORTED) {
        
        // Only reports paths whose simple form is missing from the reference list; such pairs are
        // still sorted, falling back to their original position.
        for (TagPair t : values) {
            String tagPathSimple = getSimplePath( t.tagPath );
            if (XML_TAGS_SORTED.indexOf(tagPathSimple) < 0) {
                System.out.println("L2S-SEFAZ-XML: TAG NÃO ENCONTRADA: \"" + t.tagPath + "\" VALUE: \"" + t.value + "\"");
            }
        }
        
        // Snapshot of the incoming order, taken before any swap, so compareTags can fall back to
        // where each pair first stood while values is rearranged.
        List<TagPair> posicaoOriginal = new ArrayList<>(values.size());        

        Iterator<TagPair> i = values.iterator();
        while (i.hasNext()) {
            TagPair tp = i.next();
            posicaoOriginal.add(tp);
        }

        int n = values.size();

        // bubble sort estável usando compareTags
        for (int c = 0; c < n; c++) {
            // Neighbours swap only on a strictly positive result, so pairs comparing equal keep
            // their relative order; each outer pass moves the largest remaining item to the end.
            for (int j = 1; j < (n - c); j++) {
                TagPair t1 = values.get(j - 1);
                TagPair t2 = values.get(j);
                int r = TagPair.compareTags(t1, t2, posicaoOriginal, XML_TAGS_SORTED);
                if (r > 0) {
                    values.set(j - 1, t2);
                    values.set(j, t1);
                }
            }
        }

        return values;
    }

    /**
     * Returns negative, zero or positive like a Comparator; a null pair or null path compares as
     * equal and so is never moved by the sort.
     */
    public static int compareTags(TagPair item1, TagPair item2, List<TagPair> posicaoOriginal, List<String> XML_TAGS_SORTED) {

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
            // Qualifiers are compared as integers so det[@nItem='10'] sorts after det[@nItem='9'],
            // which text order would reverse; equal qualifier strings fall through to the path
            // checks below.
            if (attValue1 != null) {
                if ( !attValue1.equals(attValue2) ) {
                    try {
                        if (Integer.valueOf(attValue1) > Integer.valueOf(attValue2)) {
                            return 1;
                        } else if ((Integer.parseInt(attValue1) != Integer.parseInt(attValue2))) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } catch (Exception ex) {
                        // A non-numeric or missing qualifier lands here; the trace is printed and
                        // ordering goes on with the path checks.
                        ex.printStackTrace();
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
        
        // Both paths are now free of qualifiers (unless a '[' sits at index 0), so two entries of
        // the same repeated element compare equal and keep their order.
        if (tagPath1.equals(tagPath2)) {
            return 0;
        }

        //O XEQUE - a comparação com base na ordem padrão do XML
        int idx1 = TagPair.getSortedIndexOf(XML_TAGS_SORTED, tagPath1, false);
        int idx2 = TagPair.getSortedIndexOf(XML_TAGS_SORTED, tagPath2, false);

        if ((idx1 == -1) || (idx2 == -1)) {
            //Se alguma não está no mapa de prioridade, ordeno em função da posição original
            idx1 = posicaoOriginal.indexOf(item1);
            idx2 = posicaoOriginal.indexOf(item2);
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
     * Exact lookup in the reference list; with useParent a miss is retried without the last
     * segment, e.g. "a/b/c" becomes "a/b". compareTags passes false.
     */
    private static int getSortedIndexOf(List<String> XML_TAGS_SORTED, String tagPath, boolean useParent) {
        int idx = XML_TAGS_SORTED.indexOf(tagPath);
        if (useParent) {
            if (idx == -1) {
                String[] path = tagPath.split("/");
                tagPath = path[0];
                for (int i = 1; i < (path.length - 1); i++) {
                    tagPath += "/" + path[i];
                }
                idx = XML_TAGS_SORTED.indexOf(tagPath);
            }
        }
        return idx;
    }

    

}
