/*
 * Runs a menu-driven J2ME game: it loads localized strings, builds every menu and text page on one
 * shared MenuCanvas, and starts or resumes play on a GameScreen. Startup shows a splash screen,
 * then a language menu. Picking a language loads the string table that later menus read by index.
 * commandAction sends each command to handleBack or handleSelection, which switch on the menu's
 * kind code; the codes passed to showMenu, showPages and showTimedPages are the same numbers those
 * switches test. Settings, per-level results and the unlock mask are kept as one record in the
 * record store, read in the constructor and written in destroyApp.
 */
package com.bradetro.j2me.pluto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseCanvas;
import unnamed.GameScreen;
import unnamed.MenuCanvas;
import unnamed.ResourceArchive;
import unnamed.SoundPlayer;
import unnamed.SplashScreen;

public class PlutoMidlet extends MIDlet implements CommandListener
{
    
    /**
     * The active language's string table, filled by handleSelection once a language is picked;
     * every menu label below is copied out of it by index, so it must be loaded before
     * initMenuStrings or initLevelNames run.
     */
    public static String[] strings = null;
    public static String[] mainMenuNames;
    public static String[] helpNames;
    public static String[] continueNames;
    public static String[] howToPlayPage;
    public static String[] tipsPage;
    public static String[] creditsPage;

    public static String[] optionLabels;
    public static String[] levelNames;
    public static String[] gameOverNames;
    
    public static String[] languageNames;
    
    /**
     * Remembered cursor position per menu: index 0 main menu, 1 level list, 2 options, 3 help;
     * each show method restores it and handleSelection stores it back.
     */
    public static int[] selections;
    
    /**
     * Bit mask of playable levels, bit i meaning level i; the starting value 1 opens only level 0.
     */
    public static int unlockedLevels = 1;
    public static int finishedLevels = 0;

    /**
     * Per-level results indexed by level number 0 to 9; saveState and loadState walk these with
     * scores.length, so all three must keep the same length.
     */
    public int[] scores;
    public int[] times;
    public int[] ratings;

    public boolean started;                      // Status de início do MIDlet
    
    
    /**
     * The arrays are allocated before loadState runs, because loadState writes straight into them;
     * if no record exists or reading fails, the zeroed defaults stay.
     */
    public PlutoMidlet() {
        unlockedLevels = 1;
        finishedLevels = 0;
        scores = new int[10];
        times = new int[10];
        ratings = new int[10];
        selections = new int[4];

        initLanguageNames();
        
        gameCanvas = new GameScreen(this);
    
        display = Display.getDisplay(this);

        loadState();
    }
    
    /**
     * Indices here must match the locale mapping in showLanguageMenu and the file codes in
     * handleSelection case 9 (0 en, 1 de, 2 fr, 3 it, 4 es, 5 ja).
     */
    public void initLanguageNames()
    {
        languageNames = new String[6];
        languageNames[0] = "English";
        languageNames[1] = "Deutsch";
        languageNames[3] = "Italiano";
        languageNames[4] = "Español";
        languageNames[2] = "Français";
        languageNames[5] = "日本語";
        
    }
    
    public String getLocale()
    {
        // Pega o Locale do celular
         String locale = System.getProperty("microedition.locale");
        
         // Keeps only the two-letter language part, e.g. "pt-BR" becomes "pt"; a missing or
         // one-character property falls back to the application's "Locale" attribute.
         if (locale == null || locale.length() < 2) {
             locale = getAppProperty("Locale");
         } else {
             locale = locale.substring(0, 2);
         }

         return locale;
    }
    
    /**
     * Reads entry locId from /res/<locale>.loc; the entry holds a short string count followed by
     * that many modified-UTF strings.
     */
    public String[] loadStrings(int locId, String locale) {
        // Lê o arquivo com o Locale fornecido
        ResourceArchive arch = new ResourceArchive("/res/" + locale + ".loc");

        // Lê o array do recurso
        byte[] locData = arch.readEntryAt( locId );

        // Converte o array em String
        ByteArrayInputStream baInput = new ByteArrayInputStream(locData);
        DataInputStream in = new DataInputStream(baInput);
        String[] strings = null;
        
        try {
            // For example, a count of 3 allocates three slots, and the loop then reads three
            // readUTF values in order.
            short stringCount = in.readShort();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                strings[i] = in.readUTF();
            }
            in.close();
            baInput.close();
            
        } catch (IOException ioE) {
            // On a read error the method returns the array as it stands: null if the count could
            // not be read, otherwise with the unread slots left null.
            return strings;
        } finally {
            // The archive is closed on both the normal and the error path.
            arch.close();
        }
        
        return strings;
    }

    /**
     * Index into the current language table; only valid after a language has been chosen.
     */
    public static String getString(int id) {
        return strings[id];
    }
    
    /**
     * Copies the fixed string ids into the menu arrays and builds single-page content for help,
     * tips and credits; optionLabels is only allocated here and filled later by initOptionLabels.
     */
    private void initMenuStrings() {
        mainMenuNames = new String[4];
        mainMenuNames[0] = strings[2];
        mainMenuNames[1] = strings[4];
        mainMenuNames[2] = strings[3];
        mainMenuNames[3] = strings[5];

        optionLabels = new String[4];

        helpNames = new String[2];
        helpNames[0] = strings[9];
        helpNames[1] = strings[11];

        continueNames = new String[3];
        continueNames[0] = strings[8];
        continueNames[1] = strings[11];
        continueNames[2] = strings[44];

        gameOverNames = new String[1];
        gameOverNames[0] = strings[24];

        howToPlayPage = new String[1];
        howToPlayPage[0] = strings[10];
        // Each page array has one page holding one string, the form that MenuCanvas.showPages is
        // given.
        howToPlayPages = new Object[1][1];
        howToPlayPages[0] = howToPlayPage;

        tipsPage = new String[1];
        tipsPage[0] = strings[12];
        tipsPages = new Object[1][1];
        tipsPages[0] = tipsPage;

        creditsPage = new String[1];
        creditsPage[0] = strings[23];
        creditsPages = new Object[1][1];
        creditsPages[0] = creditsPage;

        // Shared by all text pages: one cell of top-left alignment and one cell of white color for
        // that single entry.
        pageAligns = new int[1][1];
        pageAligns[0][0] = Graphics.TOP | Graphics.LEFT;

        pageColors = new int[1][1];
        pageColors[0][0] = 0xFFFFFF;
    }

    /**
     * Counts the set bits among the low ten bits of unlockedLevels, e.g. a mask of 11 (binary
     * 1011) gives 3.
     */
    public int countUnlockedLevels() {
        int enableMask = 0x01;
        int slotCount = 0;
        for(int i = 0; i < 10; i++) {
            if ((unlockedLevels & enableMask) == enableMask) {
                slotCount++;
            }
            enableMask <<= 1;
        }

        return slotCount;
    }

    /**
     * Tests bit i alone, e.g. i = 3 uses mask 8.
     */
    public boolean isLevelUnlocked(int i) {
        int enableMask = 0x01 << i;

        if ((unlockedLevels & enableMask) == enableMask) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Level names are string ids 65 through 74; slotCount always equals i here.
     */
    public void initLevelNames() {
        int slotCount = 0;
        levelNames = new String[10];
        for(int i = 0; i < 10; i++) {
            levelNames[slotCount] = strings[65 + i];
            slotCount++;
        }
    }

    /**
     * Each of the first three labels shows one of two strings depending on the current flag;
     * handleSelection case 2 later recognises an option by comparing its label with these same
     * pairs, so the ids used here and there must match.
     */
    public void initOptionLabels() {
        int count = 0;

        optionLabels[count++] = SoundPlayer.musicEnabled ? strings[16] : strings[18];

        optionLabels[count++] = SoundPlayer.sfxEnabled ? strings[17] : strings[21];

        optionLabels[count++] = GameScreen.vibrationEnabled ? strings[19] : strings[20];

        optionLabels[count] = strings[22];

    }

    public void startApp() {        
        // The platform calls startApp again after a pause, so the flag keeps the splash from being
        // rebuilt on each resume.
        if (!started) {
            started = true;
            splashScreen = new SplashScreen( this );
            splashScreen.startTimer();

            display.setCurrent(splashScreen);
        }
    }

    public void pauseApp(){
    }

    /**
     * Also called directly by handleBack and handleSelection for kind 12, so quitting from the
     * goodbye page saves before exit.
     */
    public void destroyApp(boolean unconditional) {
        saveState();
        notifyDestroyed();
    }

    /**
     * The record is 3 booleans, then 10 groups of score, rating and time ints, then the two level
     * ints and one boolean: 3 + 120 + 8 + 1 = 132 bytes; loadState must read in exactly this
     * order.
     */
    public void saveState() {
        // Gravação de scores e configurações no RMS
        DataOutputStream out;
        RecordStore rms = null;
        byte[] b = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            out.writeBoolean(SoundPlayer.musicEnabled);
            out.writeBoolean(SoundPlayer.sfxEnabled);
            out.writeBoolean(BaseCanvas.vibrationEnabled);

            for(int i=0;i<scores.length;i++)
            {
                out.writeInt(scores[i]);
                out.writeInt(ratings[i]);
                out.writeInt(times[i]);
            }

            out.writeInt(PlutoMidlet.unlockedLevels);
            out.writeInt(PlutoMidlet.finishedLevels);
            out.writeBoolean(this.hasSavedGame);

            out.flush();
            b = baos.toByteArray();

            rms = RecordStore.openRecordStore("PlutoRMS", true);

            RecordEnumeration e = rms.enumerateRecords(null, null, false);

            // Overwrites the first existing record instead of adding, so the store keeps a single
            // record.
            if (rms.getNumRecords() > 0) {
                rms.setRecord(e.nextRecordId(), b, 0, b.length);
            } else {
                rms.addRecord(b, 0, b.length);
            }
        } catch (Exception error) {
            // On any failure a warning built from string ids 13 and 15 is shown for ten seconds,
            // and the screen that was current returns afterwards.
            Alert a = new Alert(strings[13], strings[15], null, AlertType.WARNING);
            a.setTimeout(10000);

            Displayable current = display.getCurrent();
            display.setCurrent(a, current);
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception e) { 
            }
        }   
    }

    /**
     * Mirrors saveState field by field; any change to the write order must be made here too.
     */
    public void loadState() {
        // Recupera scores e configurações
        DataInputStream in;
        RecordStore rms = null;

        try {
            // With create set to false, opening throws RecordStoreNotFoundException on first run,
            // which is ignored so the defaults stand.
            rms = RecordStore.openRecordStore("PlutoRMS", false);

            if (rms != null && rms.getNumRecords() > 0) {
                RecordEnumeration e = rms.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
                in = new DataInputStream(bais);

                SoundPlayer.musicEnabled = in.readBoolean();
                SoundPlayer.sfxEnabled = in.readBoolean();
                BaseCanvas.vibrationEnabled = in.readBoolean();
                
                for(int i=0;i<scores.length;i++)
                {
                    // Fields read before an exception keep their loaded values; the ones after it
                    // keep their defaults.
                    scores[i] = in.readInt();
                    ratings[i] = in.readInt();
                    times[i] = in.readInt();
                }

                PlutoMidlet.unlockedLevels = in.readInt();
                PlutoMidlet.finishedLevels = in.readInt();
                this.hasSavedGame = in.readBoolean();
            }
        } catch (RecordStoreNotFoundException ignored) {
        } catch (Exception e) {
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    // Menu de Escolha de Idioma     
    public void showLanguageMenu() {
        // The splash reference is dropped here, once the splash has handed over to the menus.
        splashScreen = null;
        boolean firstTime = true;

        // firstTime ends up false only when the canvas is created here, and only then is the
        // display switched to it.
        if(menuScreen == null) {
            firstTime = false;
            menuScreen = new MenuCanvas( this, display );
        }
        
        
        // Kind 9 is the language list; handleSelection case 9 loads the chosen string file.
        menuScreen.showMenu(languageNames, null, null, 9,
                null, "Select", "", 0);
        
        String language = getLocale();
        
        // Pre-selects the phone's language; an unmatched locale leaves the selection as showMenu
        // set it.
        if(language.equals("en"))
            menuScreen.selected = 0;
        else if(language.equals("de"))
            menuScreen.selected = 1;
        else if(language.equals("it"))
            menuScreen.selected = 3;
        else if(language.equals("es"))
            menuScreen.selected = 4;
        else if(language.equals("fr"))
            menuScreen.selected = 2;
        else if(language.equals("ja"))
            menuScreen.selected = 5;
        
        
        // Scrolls the list so the pre-selected row is visible.
        menuScreen.scrollToSelected(false);

        if( !firstTime ) display.setCurrent(menuScreen);
    }
    
    // Modos de Jogo
    public void showMainMenu() {
        splashScreen = null;
        try {
            boolean firstTime = true;
            if( menuScreen == null )
            {
                // Memory is collected before the canvas is first allocated; the same step appears
                // in every path that may create it.
                System.gc();
                menuScreen = new MenuCanvas( this, display );
                firstTime = false;
            }
            
            // Kind 0 is the main menu; the cursor returns to the last main-menu choice.
            menuScreen.showMenu(mainMenuNames, null, null, 0, getString( 44 ), getString( 41 ), getString( 0 ), 0);
            menuScreen.selected = selections[0];
            if( !firstTime ) {
                display.setCurrent(menuScreen);
            }
        } catch (Throwable th) {

        }

        // Runs after the menu is shown even when building the menu threw; if a sound bank is set,
        // it is cleared to -1 and sound 11 is played once.
        boolean instructions = GameScreen.soundBank != -1;
        GameScreen.setSoundBank ((byte)-1);
        if (instructions)
            SoundPlayer.play(11);
    }

    // Menu de continuar
    public void showContinueMenu() {
        try {
            if( menuScreen == null )
            {
                System.gc();
                menuScreen = new MenuCanvas( this, display );
            }

            // Kind 8 is the in-game continue menu with resume, tips and main-menu items.
            menuScreen.showMenu(continueNames, null, null, 8, null, getString( 41 ), getString( 7 ), 0);
            Displayable current = display.getCurrent();
            
            // The display switches only when nothing is current or the current screen is visible.
            if (current == null || current.isShown())
                display.setCurrent(menuScreen);
            
        } catch (Throwable th) {
        }
    }

    public void showGameOverMenu() {
        try {
            if( menuScreen == null )
            {
                System.gc();
                menuScreen = new MenuCanvas( this, display );
            }
            
            // Kind 11: selecting its single item restarts selectedLevel, and back returns to the
            // main menu.
            menuScreen.showMenu(gameOverNames, null, null, 11, getString( 26 ), getString( 25 ), getString( 14 ), 0);

            menuScreen.selected = 0;
            display.setCurrent(menuScreen);
        } catch(Throwable th) {
        }
    }

    /**
     * Relies on menuScreen already existing; it is only reached from the main menu or the records
     * page.
     */
    public void showOptionsMenu() {
        menuScreen.showMenu(optionLabels, null, null, 2, getString( 42 ), getString( 41 ), getString( 4 ), 2);
        menuScreen.selected = selections[2];
    }
    
    public void showHelpMenu() {
        menuScreen.showMenu(helpNames, null, null, 3, getString( 42 ), getString( 41 ), getString( 3 ), 0);
        menuScreen.selected = selections[3];
    }

    /**
     * Shows a one-line page for 3.5 seconds from now under kind 12, which leads to destroyApp from
     * either handler.
     */
    public void showGoodbye() {
        menuScreen.pageTransforms = pageColors;
        String[] page = {getString( 45 )};
        Object[][] pages = new Object[1][1];
        pages[0] = page;
        menuScreen.showTimedPages(pages, pageAligns, 12, null, null, "", System.currentTimeMillis() + 3500L);
    }

    public void showCredits() {
        menuScreen.pageTransforms = pageColors;
        // Kind 7; back returns to the main menu.
        menuScreen.showPages(creditsPages, pageAligns, 7, getString( 42 ), null, strings[5]);
    }

    public void showHowToPlay() {
        menuScreen.pageTransforms = pageColors;
        // Kind 5; back returns to the help menu.
        menuScreen.showPages(howToPlayPages, pageAligns, 5, getString( 42 ), null, strings[9]);
    }

    public void showTips() {
        menuScreen.pageTransforms = pageColors;
        // Kind 6; back goes to the help menu or the continue menu depending on lastMenuAction.
        menuScreen.showPages(tipsPages, pageAligns, 6, getString( 42 ), null, strings[11]);
    }

    // Menu com os níveis
    public void showLevelMenu(int startIndex) {
        try {
            if( menuScreen == null ) {
                System.gc();
                menuScreen = new MenuCanvas( this, display );
            }

            initLevelNames();

            // Kind 1; choosing a level opens its record page instead of starting it.
            menuScreen.showMenu(levelNames, null, null, 1, getString( 42 ), getString( 41 ), getString( 6 ), 0);
            
            // Levels whose bit is clear in unlockedLevels are marked disabled in the list.
            boolean enable[] = new boolean[10];
            for(int i=0;i<10;i++) {
                enable[i] = isLevelUnlocked(i);
            }
            menuScreen.applyEnabled(enable);

            menuScreen.selected = startIndex;

            // Rola a lista se a seleção não couber na tela
            if (startIndex >= 4) {
                 // Scrolls so the chosen row is the last of four visible rows, moving the offset
                 // 18 per row skipped: startIndex 6 gives firstVisible 3 and listOffset -54.
                 menuScreen.firstVisible = startIndex - 4 + 1;
                 menuScreen.listOffset =  -menuScreen.firstVisible * 18;
            }

            display.setCurrent(menuScreen);
        } catch (Throwable th) {
        }
    }

    /**
     * Builds one page per unlocked level with up to four entries: level name, score line, time
     * line and rating icon.
     */
    public void showRecords() {

        int linesPerPage = 4;
        int length = countUnlockedLevels();
        // The page count equals countUnlockedLevels, which matches the number of levels the loop
        // below accepts, so count never runs past length.
        Object[][] lines = new Object[length][linesPerPage];
        int[][] aligns = new int[length][linesPerPage];
        int[][] transforms = new int[length][linesPerPage];
        int count = 0;

        for (int level = 0; level < 10; level++) {
            int column = 0;
            if (isLevelUnlocked(level)) {
                lines[count][column] = strings[65 + level];
                aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                // Text entries use 0xFFFFFF; icon entries below use 0xFFFFFFFF, so the two kinds
                // get different transform values.
                transforms[count][column++] = 0xFFFFFF;

                if(scores[level] > 0){
                    lines[count][column] = new StringBuffer().append(strings[32]).append(scores[level]).toString();
                    aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count][column++] = 0xFFFFFF;
                }
                else {
                    lines[count][column] = "-- --";
                    aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count][column++] = 0xFFFFFF;
                }

                // A time of zero means the level has no result, so placeholder text and the empty
                // rating icon are shown; with a time but a rating outside 0 to 3, no icon is added
                // and the fourth slot stays null.
                if(times[level] > 0){
                    lines[count][column] = new StringBuffer().append(strings[33]).append(formatTime(times[level])).toString();
                    aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count][column++] = 0xFFFFFF;

                    switch(ratings[level]){
                        case 0:
                            lines[count][column] = MenuCanvas.ratingIcon0;
                            aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                            transforms[count][column++] = 0xFFFFFFFF;
                        break;

                        case 1:
                            lines[count][column] = MenuCanvas.ratingIcon1;
                            aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                            transforms[count][column++] = 0xFFFFFFFF;
                        break;

                        case 2:
                            lines[count][column] = MenuCanvas.ratingIcon2;
                            aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                            transforms[count][column++] = 0xFFFFFFFF;
                        break;

                        case 3:
                            lines[count][column] = MenuCanvas.ratingIcon3;
                            aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                            transforms[count][column++] = 0xFFFFFFFF;
                        break;

                    }
                }
                else {
                    lines[count][column] = "-- --";
                    aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count][column++] = 0xFFFFFF;
                    lines[count][column] = MenuCanvas.ratingIcon0;
                    aligns[count][column] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count][column++] = 0xFFFFFFFF;
                }

                count++;
            }
        }

        // Transforms go onto the canvas field before showPages, since they are not passed as an
        // argument.
        menuScreen.pageTransforms = transforms;
        // Kind 4; back returns to the options menu.
        menuScreen.showPages(lines, aligns, 4, getString( 42 ), getString( 75 ), getString( 22 ));
    }

    /**
     * Builds the selected level's result page in oversized buffers, then trims them to the number
     * of entries actually used.
     */
    public void showLevelRecord() {
        Object[] lines = new Object[6];
        int[] aligns = new int[6];
        int[] transforms = new int[6];
        int count = 0;
        
        // A score of 0 counts as no score and shows the placeholder.
        if(scores[selectedLevel] == 0)
            lines[count] = "-- --";
        else
            lines[count] = new StringBuffer().append(strings[32]).append(scores[selectedLevel]).toString();

        aligns[count] = Graphics.TOP | Graphics.HCENTER;
        transforms[count++] = 0xFFFFFF;
        
        // Rating 0 counts as not completed: the time line becomes a placeholder and the empty icon
        // is shown regardless of times. For example score 500 with rating 2 yields three entries:
        // score, time, icon 2.
        if(ratings[selectedLevel] == 0){
            lines[count] = "-- --";
            aligns[count] = Graphics.TOP | Graphics.HCENTER;
            transforms[count++] = 0xFFFFFF;
            lines[count] = MenuCanvas.ratingIcon0;
            aligns[count] = Graphics.TOP | Graphics.HCENTER;
            transforms[count++] = 0xFFFFFFFF;
        }
        else{
            lines[count] = new StringBuffer().append(strings[33]).append(formatTime(times[selectedLevel])).toString();
            aligns[count] = Graphics.TOP | Graphics.HCENTER;
            transforms[count++] = 0xFFFFFF;
            switch(ratings[selectedLevel]){
                case 1:
                    lines[count] = MenuCanvas.ratingIcon1;
                    aligns[count] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count++] = 0xFFFFFFFF;
                    break;
                case 2:
                    lines[count] = MenuCanvas.ratingIcon2;
                    aligns[count] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count++] = 0xFFFFFFFF;
                    break;
                case 3:
                    lines[count] = MenuCanvas.ratingIcon3;
                    aligns[count] = Graphics.TOP | Graphics.HCENTER;
                    transforms[count++] = 0xFFFFFFFF;
                    break;
            }
        }

        // The single page holds exactly count entries, so no null slots reach showPages.
        Object[][] pages = new Object[1][count];
        System.arraycopy(lines, 0, pages[0], 0, count);
        int[][] align = new int[1][count];
        System.arraycopy(aligns, 0, align[0], 0, count);
        menuScreen.pageTransforms = new int[1][count];
        System.arraycopy(transforms, 0, menuScreen.pageTransforms[0], 0, count);
        // Kind 10: selecting plays sound 12 and starts the level, and back returns to the level
        // list at its remembered position.
        menuScreen.showPages(pages, align, 10, getString( 42 ), getString( 75 ), getString( 65 + selectedLevel ));
    }

    /**
     * The loading flags are set first, so commandAction ignores menu commands while the level is
     * being prepared.
     */
    public synchronized void startGame(int level) {
        gameCanvas.loadStage = 0;         // Inicia o load do level
        gameCanvas.loadProgress = 0;
        gameCanvas.loading = true;
        gameCanvas.pendingRelease = true;
        try {
            gameCanvas.reset();

            gameCanvas.levelIndex = level;

            // Level 0 is started in mode 2 and every other level in mode 0; mode 2 is also what
            // the main menu uses when no saved game exists.
            if (level == 0)
                gameCanvas.selectMode(2);
            else
                gameCanvas.selectMode(0);
            
        } catch (Throwable t){
        }
    }

    /**
     * Marks a pending state, sets the game canvas as the menu's next screen and clears its pause
     * and hidden flags before asking the canvas to resume.
     */
    public synchronized void resumeGame() {
        gameCanvas.loading = true;
        gameCanvas.loadProgress = 0;
        gameCanvas.pendingState = true;
        
        menuScreen.nextScreen = gameCanvas;
        gameCanvas.pauseShown = false;
        gameCanvas.hidden = false;
        gameCanvas.resumeGame();
        gameCanvas.pendingRelease = true;        
    }

    /**
     * The back command goes to handleBack; any other command counts as selecting the current item.
     */
    public void commandAction(Command c, Displayable s) {
        if (menuScreen == null) {
            return;
        }

        // Input is dropped while a level loads, so a key press cannot open a menu over the loading
        // game.
        if(gameCanvas != null && gameCanvas.loading) return;

        if (c == menuScreen.backCommand) {
            handleBack();
        } else {
            handleSelection();
        }
    }

    public void handleBack() {
        // Maps each screen kind to its parent: the main menu's back shows the goodbye page, and
        // the goodbye page's back exits.
        switch (menuScreen.kind) {
            case 0:
                showGoodbye();
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                showMainMenu();
                break;
            case 4:
                showOptionsMenu();
                break;
            case 5:
                showHelpMenu();
                break;
            case 6:
                // Tips is reachable from help (3) or the continue menu (8); any other value leaves
                // back with no effect.
                if (lastMenuAction == 3) {
                    showHelpMenu();
                }
                else if (lastMenuAction == 8) {
                    showContinueMenu();
                }
                break;
            case 10:
                showLevelMenu(selections[1]);
                break;
            case 11:
                showMainMenu();
                break;
            case 12:
                destroyApp(true);
                break;
        }

    }

    /**
     * Dispatches on menuScreen.kind and, within it, on the highlighted row.
     */
    public void handleSelection() {
        switch (menuScreen.kind) {
            case 9:
                switch (menuScreen.selected) {
                    case 0:
                        // Language entry 0 of the chosen file holds the whole string table.
                        strings = loadStrings(0, "en");
                        break;
                    case 1:
                        strings = loadStrings(0, "de");
                        break;
                    case 2:
                        strings = loadStrings(0, "fr");
                        break;
                    case 3:
                        strings = loadStrings(0, "it");
                        break;
                    case 4:
                        strings = loadStrings(0, "es");
                        break;
                    case 5:
                        strings = loadStrings(0, "ja");
                        break;

                }

                // The menu strings must be rebuilt after a language change, and option labels need
                // the array that initMenuStrings allocates.
                initMenuStrings();
                initOptionLabels();

                showMainMenu();
                break;
            case 0:
                // The main-menu choice is remembered so showMainMenu can restore the cursor.
                selections[0] = menuScreen.selected;
                switch (menuScreen.selected) {
                    case 0:
                        // With a saved game the level list opens at the last picked level;
                        // otherwise the first play starts straight away.
                        if(hasSavedGame) {
                            showLevelMenu(selections[1]);
                        } else {
                            gameCanvas.selectMode(2);
                        }
                    break;
                    case 1:
                        showOptionsMenu();
                    break;
                    case 2:
                        showHelpMenu();
                    break;
                    case 3:
                        showCredits();
                    break;
                }
            break;
            case 8:
                switch (menuScreen.selected) {
                    case 0:
                        resumeGame();
                    break;
                    case 1:
                        lastMenuAction = 8;
                        showTips();
                    break;
                    case 2:
                        showMainMenu();
                    break;
                }
            break;
            case 1:
                selections[1] = menuScreen.selected;
                // Both the remembered cursor and selectedLevel take the row index, which is the
                // level number because levelNames is indexed 0 to 9.
                selectedLevel = menuScreen.selected;
                showLevelRecord();

            break;
            case 2:
                selections[2] = menuScreen.selected;
                // Options are told apart by label text, not by position, using the same string
                // pairs as initOptionLabels.
                String selLabel = menuScreen.items[menuScreen.selected];
                if (selLabel.equals(strings[16]) || selLabel.equals(strings[18])) {
                    SoundPlayer.musicEnabled = !SoundPlayer.musicEnabled;
                    // The label is swapped in place, so the list shows the new state without a
                    // rebuild.
                    optionLabels[menuScreen.selected] = SoundPlayer.musicEnabled ? strings[16] : strings[18];

                    if (SoundPlayer.musicEnabled) {
                        SoundPlayer.play(14);
                    }
                } else if (selLabel.equals(strings[17]) || selLabel.equals(strings[21])) {
                    SoundPlayer.sfxEnabled = !SoundPlayer.sfxEnabled;
                    optionLabels[menuScreen.selected] = SoundPlayer.sfxEnabled ? strings[17] : strings[21];
                    if (SoundPlayer.sfxEnabled) {
                        SoundPlayer.play(11);
                    } else {
                        // Turning effects off also stops any sound now playing.
                        SoundPlayer.stopAll();
                    }
                } else if (selLabel.equals(strings[19]) || selLabel.equals(strings[20])) {
                    BaseCanvas.vibrationEnabled = !BaseCanvas.vibrationEnabled;
                    optionLabels[menuScreen.selected] = BaseCanvas.vibrationEnabled ? strings[19] : strings[20];

                    if (BaseCanvas.vibrationEnabled) {
                        // Gives a short vibration as feedback when vibration is switched on.
                        BaseCanvas.vibrate(100, 500);
                    }
                } else if (selLabel.equals(strings[22])) {
                    showRecords();
                }
            break;
            case 3:
                selections[3] = menuScreen.selected;
                switch (menuScreen.selected) {
                    case 0:
                        showHowToPlay();
                        break;
                    case 1:
                        lastMenuAction = 3;
                        showTips();
                        break;
                }
                break;
            case 12:
                destroyApp(true);
                break;

            case 11:
                startGame(selectedLevel);
                break;
            case 10:
                SoundPlayer.play(12);
                startGame(selectedLevel);
                break;

        }
    }

    /**
     * Formats seconds as two-digit minutes and seconds, e.g. 125 gives em 2, s 0, e 5, m 0, n 2,
     * so "02:05"; 100 minutes gives m 10 and prints "100:00".
     */
    public static final String formatTime(int elapsedSeconds) {
        // mm:ss
        StringBuffer result = new StringBuffer();

        int em = (elapsedSeconds / 60), s = ((elapsedSeconds % 60) / 10),
            e = ((elapsedSeconds % 60) % 10),
            m = em/10, n = em % 10;
		
        result.append(m)
			.append(n)
			.append(':')
			.append(s)
			.append(e);

        return result.toString();
    }

    /**
     * Alignment and color arrays shared by the help, tips, credits and goodbye pages, built in
     * initMenuStrings.
     */
    public int[][] pageAligns;
    public int[][] pageColors;

    public Object[][] howToPlayPages;
    public Object[][] tipsPages;
    public Object[][] creditsPages;

	/**
	 * The game screen is created in the constructor; the menu canvas is created lazily by the
	 * first show method that needs it and reused for every menu after that.
	 */
	public GameScreen gameCanvas;
        public MenuCanvas menuScreen;
    public SplashScreen splashScreen;
    public Display display;

    /**
     * Set to 3 or 8 before tips is shown, so handleBack knows which menu opened it; -1 means
     * neither.
     */
    public int lastMenuAction = -1;
    public int selectedLevel;
    /**
     * Persisted flag; when true, the main menu's first item opens the level list instead of
     * starting play directly.
     */
    public boolean hasSavedGame = false;
}
