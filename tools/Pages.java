import java.util.List;
import java.util.function.Consumer;

/**
 * The menu pages: each page's enter, frame and leave scripts, and the scripts they call.
 * Variables 10-34 mirror save bytes 200-224 (action 25 writes them back): 10 sound, 12 control
 * scheme, 13 match time, 14 level, 15 mode (0 friendly, 1 league, 2 cup), 16 and 17 the two
 * teams, 18 formation, 19 tactics, 20 league round, 21 team count, 22 rank, 25-28 reward teams,
 * 29 radar, 30 last match result, 31 league running, 32 cup round, 33 cup slot.
 */
final class Pages extends MenuScript {

  static List<byte[]> scripts;

  static void script(int index, Consumer<Asm> body) {
    Asm asm = new Asm();
    body.accept(asm);
    scripts.set(index, asm.bytes());
  }

  /**
   * vars[64] holds the page shown.
   */
  static void enter(int page, Consumer<Asm> body) {
    script(page * 3, a -> body.accept(a.set(64, n(page))));
  }

  static void frame(int page, Consumer<Asm> body) {
    script(page * 3 + 1, body);
  }

  static int v(int variable) {
    return Asm.var(variable);
  }

  static int n(int value) {
    return Asm.lit(value);
  }

  static byte[] key(int bit) {
    return Asm.key(bit);
  }

  /**
   * A list of dico records on D1.. from y 70, with the highlight.
   */
  static void list(Asm a, int count, int... records) {
    for (int i = 0; i < records.length; i++) a.record(D1 + i, n(records[i])).show(D1 + i);
    a.set(COUNT, n(count)).set(SEL, n(0)).set(BASE_Y, n(66)).show(MARK).call(HIGHLIGHT);
  }

  /**
   * A column of texts (first, then next, next + 1..) back at y 50, 70.. with their first record:
   * a move centres a text by the width of the record it holds.
   */
  static void column(Asm a, int first, int next, int count) {
    for (int i = 0; i < count; i++) {
      int node = i == 0 ? first : next + i - 1;
      a.record(node, n(0)).move(node, pos(2, 0, 0, 50 + 20 * i));
    }
  }

  static void build(List<byte[]> all) {
    scripts = all;
    called();
    main();
    modeAndTeams();
    options();
    information();
    seasons();
  }

  static void called() {
    script(HIGHLIGHT, a -> a.set(MARK_Y, v(SEL)).mul(MARK_Y, n(20)).add(MARK_Y, v(BASE_Y))
        .move(MARK, posVar(0, 20, 0, MARK_Y)));
    script(NAV, a -> a
        .when(key(DOWN), b -> b.add(SEL, n(1)).when(Asm.compare(70, v(SEL), v(COUNT)), c -> c.set(SEL, n(0))))
        .when(key(UP), b -> b.sub(SEL, n(1)).when(Asm.lt(SEL, 0), c -> c.set(SEL, v(COUNT)).sub(SEL, n(1))))
        .call(HIGHLIGHT));
    // Main menu: no wrap, so the selection keeps step with CupScreen.clickCount.
    script(CLAMP_NAV, a -> a.set(W, v(COUNT)).sub(W, n(1))
        .when(key(DOWN), b -> b.when(Asm.compare(69, v(SEL), v(W)), c -> c.add(SEL, n(1))))
        .when(key(UP), b -> b.when(Asm.gt(SEL, 0), c -> c.sub(SEL, n(1))))
        .call(HIGHLIGHT));
    script(CLEAR, a -> {
      a.hideAll().show(BG, OK, BACKLABEL);
      column(a, D0, D1, 7);
      for (int i = 0; i < 5; i++) a.move(T0 + i, pos(2, 0, 0, 50 + 20 * i));
      column(a, S0, S1, 6);
      a.move(HELPBOX, pos(0, 8, 0, 116)).record(HELPBOX, n(0));
    });
    // The team of TEAM_SEL: name, attribute bars, style, flag and whether it is locked.
    script(TEAM_INFO, a -> {
      a.set(W, v(TEAM_SEL)).add(W, n(4)).record(S0, v(W));
      a.set(W, v(TEAM_SEL)).mul(W, n(7)).add(W, n(70));
      int[] fields = { 1, 2, 3, 5, 0 };
      for (int b = 0; b < 5; b++) {
        a.set(W2, v(W)).add(W2, n(fields[b])).set(W3, Asm.deref(W2)).mul(W3, n(8)).add(W3, n(84)).item(BAR0 + b, 10, v(W3));
      }
      a.set(W2, v(W)).add(W2, n(4)).set(W3, Asm.deref(W2)).add(W3, n(11)).record(D6, v(W3));
      a.set(W2, v(TEAM_SEL)).mod(W2, n(14)).mul(W2, n(20)).item(FLAG, 10, v(W2));
      a.set(W2, v(TEAM_SEL)).div(W2, n(14)).mul(W2, n(16)).item(FLAG, 11, v(W2));
      int[] labels = { D1, D2, D3, D4, D5, D6, BAR0, BAR0 + 1, BAR0 + 2, BAR0 + 3, BAR0 + 4 };
      a.set(37, n(0)).hide(LOCK).record(HELPBOX, n(0)).hide(HELPBOX).show(labels);
      a.when(Asm.eq(ASK, 0), b -> b.action(22, TEAM_SEL)
          // Reward teams 16-19 open through save bytes 215-218 (vars 25-28); their help stands in the labels' place.
          .when(Asm.ge(TEAM_SEL, 16), c -> c.set(W2, v(TEAM_SEL)).add(W2, n(9))
              .when(Asm.compare(67, Asm.deref(W2), n(1)), d -> d.set(37, n(1)).hide(labels).record(HELPBOX, n(23)).show(HELPBOX)))
          .when(Asm.eq(37, 1), c -> c.show(LOCK)));
    });
  }

  static void main() {
    // A first run has no team count yet (save byte 211 is 0): 4 teams.
    enter(MAIN, a -> a.call(CLEAR).when(Asm.lt(21, 0), b -> b.set(21, n(0)))
        .when(Asm.ne(30, 0), b -> b.page(RESULT))
        .when(Asm.eq(30, 0), b -> {
          b.show(LOGO).record(D0, n(0)).show(D0);
          for (int i = 0; i < 6; i++) b.record(D1 + i, n(new int[] { 1, 2, 3, 4, 146, 147 }[i])).show(D1 + i);
          // Only the 7 items are texts here, so record 146 stays among the last 7 drawn
          // (CupScreen.specialUnlocked).
          b.set(COUNT, n(7)).set(SEL, n(0)).set(BASE_Y, n(46)).show(MARK).call(HIGHLIGHT).hide(BACKLABEL, OK);
        }));
    frame(MAIN, a -> a.call(CLAMP_NAV).when(key(CONFIRM), b -> b
        .when(Asm.eq(SEL, 0), c -> c.set(15, n(0))
            .when(Asm.ne(32, 0), d -> d.set(15, n(2)))
            .when(Asm.ne(31, 0), d -> d.set(15, n(1)))
            .when(Asm.eq(15, 0), d -> d.page(MODE))
            .when(Asm.ne(15, 0), d -> d.page(CONTINUE)))
        .when(Asm.eq(SEL, 1), c -> c.page(OPTIONS))
        .when(Asm.eq(SEL, 2), c -> c.page(TROPHY))
        .when(Asm.eq(SEL, 3), c -> c.page(HELP))
        .when(Asm.eq(SEL, 4), c -> c.page(EXIT))));
  }

  static void modeAndTeams() {
    enter(MODE, a -> {
      a.call(CLEAR).record(TITLE, n(0)).show(TITLE, HELPBOX);
      for (int i = 0; i < 3; i++) a.record(i == 0 ? S0 : S1 + i - 1, n(i)).show(i == 0 ? S0 : S1 + i - 1);
      a.set(COUNT, n(3)).set(SEL, n(0)).set(BASE_Y, n(46)).show(MARK).call(HIGHLIGHT);
    });
    frame(MODE, a -> a.call(NAV).record(HELPBOX, v(SEL))
        .when(key(BACK), b -> b.page(MAIN))
        .when(key(CONFIRM), b -> b
            // The cup is offered only once bought: otherwise its purchase, point 21.
            .when(new byte[][] { Asm.eq(SEL, 2), Asm.eq(36, 0) }, c -> c.set(W, n(21)).action(21, W))
            .when(Asm.ne(SEL, 2), c -> c.set(15, v(SEL)).set(TEAM_SEL, n(0)).page(TEAM))
            .when(new byte[][] { Asm.eq(SEL, 2), Asm.eq(36, 1) }, c -> c.set(15, n(2)).set(TEAM_SEL, n(0)).page(TEAM))));
    Consumer<Asm> teamPage = a -> {
      a.show(S0, FLAG);
      // TEAM_INFO shows the labels and bars, or the locked help in their place
      for (int b = 0; b < 5; b++) a.record(D1 + b, n(6 + b)).move(D1 + b, pos(0, 8, 0, 70 + 20 * b));
      a.move(D6, pos(2, 0, 0, 172)).call(TEAM_INFO);
    };
    enter(TEAM, a -> {
      a.call(CLEAR).record(TITLE, n(1)).show(TITLE).set(ASK, n(0));
      teamPage.accept(a);
    });
    Consumer<Asm> browse = a -> a
        .when(key(RIGHT), b -> b.add(TEAM_SEL, n(1)).when(Asm.ge(TEAM_SEL, 20), c -> c.set(TEAM_SEL, n(0))).call(TEAM_INFO))
        .when(key(LEFT), b -> b.sub(TEAM_SEL, n(1)).when(Asm.lt(TEAM_SEL, 0), c -> c.set(TEAM_SEL, n(19))).call(TEAM_INFO));
    frame(TEAM, a -> {
      // back from the purchase screen: the lock may have changed
      a.when(Asm.eq(REFRESH, 1), b -> b.set(REFRESH, n(0)).call(TEAM_INFO));
      browse.accept(a);
      a.when(key(BACK), b -> b.page(MODE)).when(key(CONFIRM), b -> b
          // A locked team below 16 offers its purchase: point team + 1.
          .when(new byte[][] { Asm.eq(37, 1), Asm.lt(TEAM_SEL, 16) }, c -> c.set(W, v(TEAM_SEL)).add(W, n(1)).action(21, W)
              .set(REFRESH, n(1)))
          .when(Asm.eq(37, 0), c -> c.set(16, v(TEAM_SEL))
              .when(Asm.eq(15, 0), d -> d.page(OPPONENT))
              .when(Asm.eq(15, 1), d -> d.set(20, n(0)).set(31, n(1)).action(25, 0).action(8, 16).page(LEAGUE))
              .when(Asm.eq(15, 2), d -> d.action(15, 16).action(25, 0).page(CUP))));
    });
    enter(OPPONENT, a -> {
      a.call(CLEAR).record(TITLE, n(2)).show(TITLE).set(ASK, n(1)).set(TEAM_SEL, n(0));
      teamPage.accept(a);
      // above the team's name, clear of the attribute labels
      a.record(HELPBOX, n(4)).move(HELPBOX, pos(0, 8, 0, 24)).show(HELPBOX);
    });
    frame(OPPONENT, a -> {
      browse.accept(a);
      a.when(key(BACK), b -> b.page(TEAM)).when(key(CONFIRM), b -> b.set(17, v(TEAM_SEL)).page(TACTICS));
    });
    enter(TACTICS, a -> {
      a.call(CLEAR).record(D0, n(101)).show(D0);
      a.record(D1, n(102)).record(D2, n(103)).show(D1, D2, S1 + 1, S1 + 2);
      a.move(S1 + 1, pos(2, 0, 0, 110)).move(S1 + 2, pos(2, 0, 0, 130));
      a.set(COUNT, n(2)).set(SEL, n(0)).set(BASE_Y, n(66)).show(MARK).call(HIGHLIGHT);
    });
    frame(TACTICS, a -> a.call(NAV)
        .when(new byte[][] { key(RIGHT), Asm.eq(SEL, 0), Asm.lt(18, 2) }, b -> b.add(18, n(1)))
        .when(new byte[][] { key(LEFT), Asm.eq(SEL, 0), Asm.gt(18, 0) }, b -> b.sub(18, n(1)))
        .when(new byte[][] { key(RIGHT), Asm.eq(SEL, 1), Asm.lt(19, 2) }, b -> b.add(19, n(1)))
        .when(new byte[][] { key(LEFT), Asm.eq(SEL, 1), Asm.gt(19, 0) }, b -> b.sub(19, n(1)))
        .set(W, v(18)).add(W, n(41)).record(S1 + 1, v(W)).set(W, v(19)).add(W, n(44)).record(S1 + 2, v(W))
        .when(key(BACK), b -> b.page(MAIN))
        // Friendly: action 11 stores the two teams; seasons have stored theirs. Code 1 starts the
        // match.
        .when(key(CONFIRM), b -> b.when(Asm.eq(15, 0), c -> c.action(11, 16)).action(25, 0).exit(1)));
  }

  static final int[][] OPTION_ROWS = { { 10, 35, 1 }, { 13, 25, 2 }, { 21, 28, 3 }, { 14, 32, 2 }, { 29, 104, 1 },
      { 12, 110, 5 } };

  static void options() {
    script(OPTION_TEXTS, a -> {
      for (int r = 0; r < OPTION_ROWS.length; r++) {
        int[] row = OPTION_ROWS[r];
        a.set(W, v(row[0])).add(W, n(row[1])).record(r == 0 ? D0 : D1 + r - 1, v(W));
      }
    });
    enter(OPTIONS, a -> {
      a.call(CLEAR).call(OPTION_TEXTS);
      a.show(D0, D1, D2, D3, D4, D5, D6, D7).record(D6, n(108)).record(D7, n(39));
      a.set(COUNT, n(8)).set(SEL, n(0)).set(BASE_Y, n(46)).show(MARK).call(HIGHLIGHT);
    });
    frame(OPTIONS, a -> {
      a.call(NAV);
      for (int r = 0; r < OPTION_ROWS.length; r++) {
        int[] row = OPTION_ROWS[r];
        int sel = r;
        a.when(new byte[][] { key(RIGHT), Asm.eq(SEL, sel), Asm.lt(row[0], row[2]) }, b -> b.add(row[0], n(1)));
        a.when(new byte[][] { key(LEFT), Asm.eq(SEL, sel), Asm.gt(row[0], 0) }, b -> b.sub(row[0], n(1)));
      }
      a.call(OPTION_TEXTS);
      a.when(new byte[][] { key(CONFIRM), Asm.eq(SEL, 6) }, b -> b.page(LANGUAGE));
      a.when(new byte[][] { key(CONFIRM), Asm.eq(SEL, 7) }, b -> b.page(CONTROLS));
      a.when(key(BACK), b -> b.action(25, 0).page(MAIN));
    });
    enter(LANGUAGE, a -> a.call(CLEAR).record(TITLE, n(17)).show(TITLE).item(PANEL, 12, n(4)).show(PANEL));
    frame(LANGUAGE, a -> a.when(key(BACK), b -> b.page(OPTIONS))
        .when(key(CONFIRM), b -> b.set(5, n(0)).action(26, 0).page(OPTIONS)));
    enter(CONTROLS, a -> a.call(CLEAR).record(D0, n(39)).show(D0)
        .set(W, v(12)).add(W, n(40)).record(D1, v(W)).add(W, n(6)).record(D2, v(W)).add(W, n(6)).record(D3, v(W))
        .show(D1, D2, D3).record(HELPBOX, n(8)).show(HELPBOX));
    frame(CONTROLS, a -> a.when(key(BACK), b -> b.page(OPTIONS)));
  }

  static final int[] HELP_RECORDS = { 10, 11, 12, 13, 7, 8, 9, 19, 20, 21, 22, -5, 17, 18 };

  static void information() {
    enter(TROPHY, a -> {
      // action 4 fills T0+1..3 before they move: a move centres a text by what it holds
      a.call(CLEAR).record(TITLE, n(10)).show(TITLE).set(VIEW, n(0)).action(4, VIEW);
      for (int i = 1; i <= 3; i++) a.record(D1 + i - 1, n(66 + i)).move(D1 + i - 1, pos(0, 30, 0, 70 + 20 * i)).show(D1 + i - 1)
          .move(T0 + i, pos(1, 40, 0, 70 + 20 * i)).show(T0 + i);
      a.record(S0, n(47)).show(S0).record(D0, n(62)).move(D0, pos(2, 0, 0, 150));
    });
    // Left and right switch between the best league ranks and the best cup results.
    frame(TROPHY, a -> a
        .when(key(RIGHT), b -> b.set(VIEW, n(1)))
        .when(key(LEFT), b -> b.set(VIEW, n(0)))
        .set(W, v(VIEW)).add(W, n(47)).record(S0, v(W)).action(4, VIEW)
        .when(key(BACK), b -> b.page(MAIN)));
    script(HELP_TEXT, a -> {
      a.hide(PANEL, D0).show(HELPBOX);
      for (int i = 0; i < HELP_RECORDS.length; i++) {
        int record = HELP_RECORDS[i];
        a.when(Asm.eq(HELP_PAGE, i), b -> {
          if (record < 0) b.hide(HELPBOX).item(PANEL, 12, n(-record)).show(PANEL);
          else b.record(HELPBOX, n(record));
          // the about page shows the version
          if (record == 17) b.record(D0, n(119)).move(D0, pos(2, 0, 1, 24)).show(D0);
        });
      }
    });
    enter(HELP, a -> a.call(CLEAR).record(TITLE, n(13)).show(TITLE).set(HELP_PAGE, n(0)).set(7, n(0)).call(HELP_TEXT));
    frame(HELP, a -> a
        .when(key(RIGHT), b -> b.add(HELP_PAGE, n(1)).when(Asm.ge(HELP_PAGE, HELP_RECORDS.length), c -> c.set(HELP_PAGE, n(0))).call(HELP_TEXT))
        .when(key(LEFT), b -> b.sub(HELP_PAGE, n(1)).when(Asm.lt(HELP_PAGE, 0), c -> c.set(HELP_PAGE, n(HELP_RECORDS.length - 1))).call(HELP_TEXT))
        .when(key(BACK), b -> b.page(MAIN)));
    enter(EXIT, a -> {
      a.call(CLEAR).record(TITLE, n(16)).show(TITLE).record(HELPBOX, n(6)).show(HELPBOX);
      list(a, 2, 23, 24);
    });
    frame(EXIT, a -> a.call(NAV).when(key(BACK), b -> b.page(MAIN))
        .when(key(CONFIRM), b -> b.when(Asm.eq(SEL, 0), c -> c.exit(2)).page(MAIN)));
  }

  static void seasons() {
    // A season in progress: yes resumes it, no clears it and starts anew.
    enter(CONTINUE, a -> {
      a.call(CLEAR).record(TITLE, n(9)).show(TITLE).record(HELPBOX, n(5)).show(HELPBOX);
      list(a, 2, 23, 24);
    });
    frame(CONTINUE, a -> a.call(NAV).when(key(BACK), b -> b.page(MAIN)).when(key(CONFIRM), b -> b
        .when(Asm.eq(SEL, 0), c -> c.when(Asm.eq(15, 1), d -> d.page(LEAGUE)).when(Asm.eq(15, 2), d -> d.page(CUP)))
        .when(Asm.eq(SEL, 1), c -> c.set(200, n(9)).action(0, 0).action(25, 0).page(MODE))));
    // After a match: the score line and the stats. Seasons play their round first.
    enter(RESULT, a -> {
      a.call(CLEAR).record(TITLE, n(14)).show(TITLE).set(LAST, v(30));
      a.when(Asm.eq(15, 1), b -> b.action(9, 0));
      a.when(Asm.eq(15, 2), b -> b.action(16, 0));
      a.action(10, 0).show(T0);
      for (int i = 1; i <= 4; i++) a.record(D1 + i - 1, n(89 + i)).move(D1 + i - 1, pos(0, 8, 0, 70 + 20 * i)).show(D1 + i - 1)
          .move(T0 + i, pos(1, 20, 0, 70 + 20 * i)).show(T0 + i);
      a.set(30, n(0)).action(25, 0);
    });
    frame(RESULT, a -> a.when(key(CONFIRM), b -> b
        .when(Asm.eq(15, 0), c -> c.page(MAIN))
        .when(Asm.eq(15, 1), c -> c.page(LEAGUE))
        // Out of the cup on a loss (55, or 57 for a quit match); past the final it is won.
        .when(new byte[][] { Asm.eq(15, 2), Asm.ge(LAST, 55) }, c -> c.set(ASK, n(2)).page(SEASON_END))
        .when(new byte[][] { Asm.eq(15, 2), Asm.lt(LAST, 55), Asm.ge(32, 5) }, c -> c.set(ASK, n(3)).page(SEASON_END))
        .when(new byte[][] { Asm.eq(15, 2), Asm.lt(LAST, 55), Asm.lt(32, 5) }, c -> c.page(CUP))));
    // League: fixtures (left), the last results, the table (right); confirm plays the match.
    enter(LEAGUE, a -> {
      a.call(CLEAR).action(20, 0).set(VIEW, n(0)).set(2, n(0)).set(3, n(0));
      a.set(W, v(21)).mul(W, n(4)).add(W, n(6));
      // 2 * (teams - 1) rounds make the league.
      a.when(Asm.compare(70, v(20), v(W)), b -> b.set(ASK, n(1)).page(SEASON_END));
      a.item(PANEL, 12, n(1)).show(PANEL).record(S0, n(24)).move(S0, pos(2, 0, 0, 4)).show(S0);
      a.action(6, 0).action(7, 0);
    });
    frame(LEAGUE, a -> a
        .when(new byte[][] { key(RIGHT), Asm.lt(VIEW, 2) }, b -> b.add(VIEW, n(1)))
        .when(new byte[][] { key(LEFT), Asm.gt(VIEW, 0) }, b -> b.sub(VIEW, n(1)))
        .when(Asm.eq(VIEW, 0), b -> b.set(2, n(0)).item(PANEL, 12, n(1)).record(S0, n(24)))
        .when(Asm.eq(VIEW, 1), b -> b.set(2, n(2)).item(PANEL, 12, n(1)).record(S0, n(26))
            .when(Asm.eq(20, 0), c -> c.set(VIEW, n(2))))
        .when(Asm.eq(VIEW, 2), b -> b.item(PANEL, 12, n(2)).record(S0, n(25)))
        .when(new byte[][] { key(DOWN), Asm.eq(VIEW, 2) }, b -> b.add(3, n(1)))
        .when(new byte[][] { key(UP), Asm.eq(VIEW, 2), Asm.gt(3, 0) }, b -> b.sub(3, n(1)))
        .when(key(BACK), b -> b.page(MAIN))
        .when(key(CONFIRM), b -> b.page(TACTICS)));
    // The bracket by round: left and right change the round shown, up and down scroll.
    enter(CUP, a -> {
      a.call(CLEAR).action(20, 0).set(4, v(32)).set(2, n(0));
      // Out of the cup: the restart offer; past the final: the win.
      a.item(PANEL, 12, n(3)).show(PANEL).record(S0, n(2)).move(S0, pos(2, 0, 0, 4)).show(S0);
    });
    frame(CUP, a -> a
        // vars[6] is the round's match count, vars[2] the first row shown.
        .set(6, n(16)).op(27, 6, v(4))
        .when(new byte[][] { key(DOWN), Asm.compare(69, v(2), v(44)) }, b -> b.add(2, n(1)))
        .when(new byte[][] { key(UP), Asm.gt(2, 0) }, b -> b.sub(2, n(1)))
        .when(new byte[][] { key(RIGHT), Asm.compare(69, v(4), v(32)), Asm.lt(4, 4) }, b -> b.add(4, n(1)).set(2, n(0)))
        .when(new byte[][] { key(LEFT), Asm.gt(4, 1) }, b -> b.sub(4, n(1)).set(2, n(0)))
        .when(key(BACK), b -> b.page(MAIN))
        .when(key(CONFIRM), b -> b.page(TACTICS)));
    seasonEnd();
  }

  /**
   * The end of a season: ASK 1 the league is over, 2 out of the cup (restart offer), 3 the cup
   * won.
   */
  static void seasonEnd() {
    enter(SEASON_END, a -> {
      a.call(CLEAR).show(TITLE);
      a.when(Asm.eq(ASK, 1), b -> b.record(TITLE, n(18)).record(HELPBOX, n(14)).show(HELPBOX)
          .record(S0, n(55)).move(S0, pos(2, 0, 0, 40)).show(S0).action(6, 0).show(T0).action(18, 0)
          // The champion of level L wins reward team 16 + L (save byte 215 + L).
          .when(Asm.eq(22, 1), c -> c.set(W, v(14)).add(W, n(25)).setAt(W, n(1))));
      a.when(Asm.eq(ASK, 2), b -> {
        b.record(TITLE, n(18)).record(HELPBOX, n(15)).show(HELPBOX).action(19, 32).set(30, n(0));
        list(b, 2, 23, 24);
      });
      a.when(Asm.eq(ASK, 3), b -> b.record(TITLE, n(23)).record(HELPBOX, n(16)).show(HELPBOX).action(19, 32)
          .set(30, n(0)).set(28, n(1)));
    });
    Consumer<Asm> close = b -> b.when(Asm.eq(ASK, 1), c -> c.set(15, n(1)).set(200, n(9)))
        .when(Asm.ne(ASK, 1), c -> c.set(15, n(2)).set(200, n(11))).action(0, 0).set(30, n(0)).action(25, 0).page(MAIN);
    frame(SEASON_END, a -> a
        .when(Asm.ne(ASK, 2), b -> b.when(key(CONFIRM), close))
        .when(Asm.eq(ASK, 2), b -> b.call(NAV)
            // Yes asks to buy a restart (purchase point 22); bought (7) replays the match, not
            // bought (8) ends the cup.
            .when(new byte[][] { key(CONFIRM), Asm.eq(SEL, 0) }, c -> c.set(200, n(15)).action(23, 200))
            .when(Asm.eq(200, 7), c -> c.action(23, 200))
            .when(Asm.eq(200, 8), close)
            .when(new byte[][] { key(CONFIRM), Asm.eq(SEL, 1) }, close)));
  }
}
