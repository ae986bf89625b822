package ar.gob.drasara.direccion;

import java.text.Normalizer;

public class SearchUtil {

  /**
     * Procesa los textos para que contemplen ciertas caracteristicas y los concatena
     *
     * @param search, los textos que se van a procesar caracter a caracter
     * @return String procesado
     */
    public static String toStore(String... search) {
        String res = "";
        // Null or blank texts are skipped; if all are, the result is "".
        for (String txt:search) {
            if (txt != null && !txt.trim().isEmpty()) {
                // Lower-casing, trimming, then NFD with combining marks removed drops accents:
                // "José" becomes "jose".
                String parser = Normalizer.normalize(txt.toLowerCase().trim(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                // c and z fold to s and b to v so spelling variants compare equal; toSearch
                // applies the same folding so stored and searched values match. "Capital Federal"
                // is stored as "sapitalfederal".
                parser = parser.replace("c", "s");
                parser = parser.replace("z", "s");
                parser = parser.replace("ñ", "n");
                parser = parser.replace("b", "v");
                parser = parser.replace(" ", "");
                parser = parser.replace(".", "");
                parser = parser.replace(",", "");
                res += parser;
            }
        }
        return res;
    }
/**
     * Procesa el String para que contemple ciertas caracteristicas
     *
     * @param search, el texto que se va a procesar caracter a caracter
     * @return String procesado
     */
    public static String toSearch(String search) {
        // Same folding as toStore, "Córdoba" becomes "sordova". Null or blank gives "", which
        // search wraps in "%...%" so it matches every non-null search value.
        return toStore(search);
    }


}
