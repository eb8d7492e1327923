import java.io.IOException;

/**
 * The text packs of language 0: 57 follows dicoTexts, 66 menuTitles, 75 shortTexts and 84
 * helpTexts, record for record. Where the dictionary has a text the record only gives its width
 * in glyph cells (spaces); where it is empty the record is drawn, so it holds the glyph text.
 */
final class Texts {

  static final String[] TEAMS = { "MAR", "LYO", "PAR", "MUN", "BRM", "TUR", "ROM", "MIL", "MAD", "BAR", "VAL", "MAN",
      "NLO", "WLO", "POR", "MOK", "WLD", "EUR", "IFT", "FF2" };

  static void write() throws IOException {
    String[] dico = records(GameTextRenderer.dicoTexts);
    for (int i = 0; i < TEAMS.length; i++) dico[70 + i] = TEAMS[i];
    // Templates CupScreen fills in: '/' takes a number, the columns of 106 and 107 too.
    dico[94] = "AAA-BBB: /-/";
    dico[95] = " /%    /%";
    dico[96] = " /     /";
    dico[97] = "WEEK /";
    dico[106] = "             ";
    dico[107] = "W:   L:   D:   ";
    dico[109] = "-";
    dico[120] = "NUMBER: /";
    DataWriter.write(57, DataWriter.textPack(0, dico));
    DataWriter.write(66, DataWriter.textPack(0, records(GameTextRenderer.menuTitles)));
    DataWriter.write(75, DataWriter.textPack(0, records(GameTextRenderer.shortTexts)));
    DataWriter.write(84, DataWriter.textPack(0, records(GameTextRenderer.helpTexts)));
  }

  /**
   * One record per dictionary entry, as many cells wide as the text (a wide character takes two).
   */
  static String[] records(String[] dictionary) {
    String[] records = new String[dictionary.length];
    for (int i = 0; i < dictionary.length; i++) {
      int cells = 0;
      for (int k = 0; k < dictionary[i].length(); k++) cells += dictionary[i].charAt(k) < 128 ? 1 : 2;
      records[i] = " ".repeat(cells);
    }
    return records;
  }
}
