/*
 * Runs the game's MIDlet shell: the constructor reads localized text and settings from the bundled
 * "/lang" resource, builds the main-menu Form, the in-game List and the difficulty List, restores
 * saved settings from record stores, and picks a first screen that startApp shows once.
 * commandAction is the one dispatcher for the Commands of every form, list and the game canvas; it
 * switches Displayables and keeps the in-game List's entries in step with the main-menu commands.
 * The nested BSGeneral canvas has three roles: a timed splash sequence, a loading form whose work
 * runs through callSerially, and a top-score screen that any key dismisses. Persistent data goes
 * through readRecord and writeRecord, which keep one record per store at id 1.
 */
package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main manager component for MIDlet. Contains MIDlet methods, various static fields indicating title screen options and an inner class for the splash, loading and top score screens.
 */
public class BSMenu extends MIDlet implements CommandListener {
    //static fields mimicking an enum
    //identifier numbers for title screen options
    public static final int PLAY = 0;
    /**
     * Each value from PLAY to QUIT_GAME is also an index into commands, so the order of the array
     * built in the constructor must match these numbers.
     */
    public static final int CONTINUE = 1;
    public static final int DIFFICULTY = 2;
    public static final int SOUND_ON = 3;
    public static final int SOUND_OFF = 4;
    public static final int VIBRATE_ON = 5;
    public static final int VIBRATE_OFF = 6;
    public static final int TOP_SCORE = 7;
    public static final int INSTRUCTIONS = 8;
    public static final int CREDITS = 9;
    public static final int QUIT_GAME = 10;

    //identifier numbers for type of loading screen to be displayed
    public static final int NEW_GAME = 0;
    /**
     * These select the work BSGeneral.run does; a type of -1 there means the frame or top-score
     * mode instead.
     */
    public static final int NEXT_LEVEL = 1;
    public static final int SAVE_GAME = 2;
    public static final int LOAD_GAME = 3;

    public static final int QUIT_SAVE = 20;

    //GUI components
    protected Command[] commands;
    /**
     * ok, cancel and quit all go back to previous, or to the canvas when the in-game list is
     * showing; next moves to the following instruction page.
     */
    protected Command ok;
    protected Command cancel;
    protected Command next;
    protected Command quit;
    protected Form mainMenu;
    protected List canvasMenu;
    protected List difficultyList;
    //canvas associated with this MIDlet
    protected BSCanvas canvas;
    /**
     * Obtained while the instance is built, so every method and BSGeneral share this one Display.
     */
    protected Display display = Display.getDisplay(this);
    protected int topScore;
    protected int difficulty;
    //Displayable previously displayed for "ok", "cancel" or "quit" to return to
    protected Displayable previous;
    //first screen, shown when the MIDlet is started
    private Displayable first;
    //melody played when displaying the top score screen after a new top score is reached
    protected Sound topScoreSound;
    private Form infoForm;

    private Item[][] instructionItems;
    private String credits;
    private String demoMessage;
    private String[] difficultyNames;
    /**
     * instructionIndex is the page asked for, while instructionShown is the page whose Form
     * infoForm currently holds.
     */
    private int instructionIndex;
    private int instructionShown;
    /**
     * Menu text, command labels and messages are picked from this array by fixed index, up to 37,
     * so the resource must supply at least 38 entries.
     */
    protected String[] words;
    /**
     * tsFont and pkFont are font ids passed to canvas.getFont on the top-score screen, for the
     * three heading lines and the two bottom lines.
     */
    protected int tsFont;
    protected int pkFont;

    /**
     * sound and vibrate say whether those options are offered at all; colors gives one background
     * colour per splash frame, and a first entry of -1 skips splash setup, leaving first null so
     * startApp shows nothing.
     */
    protected BSMenu(BSCanvas canvas, boolean sound, boolean vibrate, int[] colors) {
        this.canvas = canvas;
        this.canvas.setCommandListener(this);

        // Read from the application descriptor; any value other than "Left" or "Right", or none,
        // leaves the canvas's own option-key layout.
        String option = getAppProperty("BSG_Options_Layout");
        if (option != null) {
            if (option.equals("Left")) {
                this.canvas.KEY_OPTIONS = BSCanvas.BSG_OPTIONS_LAYOUT_LEFT;
            } else if (option.equals("Right")) {
                this.canvas.KEY_OPTIONS = BSCanvas.BSG_OPTIONS_LAYOUT_RIGHT;
            }
        }

        int days = 0;
        String expired = "";

        String[] instructions = null;
        try {
            // The resource holds, in order: one ignored byte, a counted list of words, two font
            // bytes, a day count, an expiry text, counted difficulty names, credits, demo message,
            // counted instruction pages and counted byte/text pairs for the canvas; any read
            // failure is swallowed and the fields not yet read keep their defaults.
            DataInputStream temp = new DataInputStream(getClass().getResourceAsStream("/lang"));
            temp.readByte();
            words = new String[temp.readUnsignedByte()];
            for (int i = 0; i < words.length; i++) {
                words[i] = temp.readUTF();
            }

            tsFont = temp.readByte();
            pkFont = temp.readByte();

            days = temp.readUnsignedByte();
            expired = temp.readUTF();

            difficultyNames = new String[temp.readUnsignedByte()];
            for (int i = 0; i < difficultyNames.length; i++) {
                difficultyNames[i] = temp.readUTF();
            }

            credits = temp.readUTF();

            demoMessage = temp.readUTF();

            instructions = new String[temp.readUnsignedByte()];
            for (int i = 0; i < instructions.length; i++) {
                instructions[i] = temp.readUTF();
            }

            // These byte and text pairs are stored on the canvas in two arrays of equal length.
            this.canvas.langA = new byte[temp.readUnsignedByte()];
            this.canvas.langT = new String[this.canvas.langA.length];
            for (int i = 0; i < this.canvas.langA.length; i++) {
                this.canvas.langA[i] = temp.readByte();
                this.canvas.langT[i] = temp.readUTF();
            }

            temp.close();
        } catch (Exception ex) {
        }

        // Any non-empty demo message puts the canvas into demo mode.
        if (!demoMessage.equals("")) {
            this.canvas.setDemo(true);
        }

        //create commands
        commands = new Command[]{new Command(words[15], Command.BACK, 1), new Command(words[1], Command.SCREEN, 5), new Command(words[4], Command.SCREEN, 10), new Command(words[27], Command.SCREEN, 15), new Command(words[26], Command.SCREEN, 15), new Command(words[34], Command.SCREEN, 20), new Command(words[33], Command.SCREEN, 20), new Command(words[31], Command.SCREEN, 25), new Command(words[6], Command.SCREEN, 30), new Command(words[2], Command.SCREEN, 35), new Command(words[21], Command.SCREEN, 40)};
        ok = new Command(words[9], Command.BACK, 1);
        cancel = new Command(words[0], Command.BACK, 1);
        next = new Command(words[8], Command.BACK, 1);
        quit = new Command(words[19], Command.SCREEN, 2);
        // The title image is added first so it sits above nothing but the commands; a missing
        // image simply leaves the form empty.
        mainMenu = new Form(words[37]);

        try {
            mainMenu.append(new ImageItem(null, Image.createImage("/titlesm.png"), ImageItem.LAYOUT_CENTER, null));
        } catch (Exception ex) {
        }

        // All eleven commands are added in index order; the code below removes the ones that do
        // not apply.
        for (int i = 0; i <= QUIT_GAME; i++) {
            mainMenu.addCommand(commands[i]);
        }
        mainMenu.setCommandListener(this);
        // The in-game list starts with the pause entry, instructions, sound-off, vibrate-off and
        // save entries; addRemCmd later swaps the sound and vibrate labels in place.
        canvasMenu = new List(words[10], List.IMPLICIT, new String[]{words[12],
                    commands[INSTRUCTIONS].getLabel(), commands[SOUND_OFF].getLabel(), commands[VIBRATE_OFF].getLabel(),
                    words[20]}, null);
        canvasMenu.addCommand(cancel);
        canvasMenu.setCommandListener(this);

        // The tone-format bytes are given to Sound here and played when a new top score is
        // reached.
        byte[] temp = new byte[]{2, 74, 58, 64, 4, 0, 23, 28, -126, 48, 43, 3, 16, 73, 24, -96, -76, 82, 69, 0, 0};
        topScoreSound = new Sound(temp, Sound.FORMAT_TONE);
        topScoreSound.init(temp, Sound.FORMAT_TONE);
        // flag stays 0 for a normal start, becomes 1 when the stored end time has passed and 2
        // when the stored start lies after the current time; only 0 lets the full menu be built.
        int flag = 0;
        if (days > 0) {
            // The long literal keeps the product in long arithmetic; for example 30 days gives
            // 2,592,000,000 ms, which would not fit in an int.
            long interval = days * 86400000l;
            boolean first = false;
            try {
                RecordStore rs = RecordStore.openRecordStore("Prot", true);
                // An empty store marks the first launch, whose window runs from now to now plus
                // the interval.
                if (rs.getNumRecords() == 0) {
                    first = true;
                }
                long from = 0;
                long to = 0;
                long now = Calendar.getInstance().getTime().getTime();
                if (first) {
                    to = now + interval;
                    rs.addRecord(null, 0, 0);
                } else {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    from = in.readLong();
                    to = in.readLong();
                    in.close();

                    if (now > to) {
                        flag = 1;
                    }
                    // Checked after the end test, so when both hold the result is 2.
                    if (from > now) {
                        flag = 2;
                    }
                }
                // The record is rewritten with now as the new start and the same end, so each
                // launch moves the start forward and a later launch with an earlier clock gives
                // flag 2.
                if (flag == 0) {
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    DataOutputStream dOut = new DataOutputStream(bOut);
                    dOut.writeLong(now);
                    dOut.writeLong(to);
                    dOut.close();
                    rs.setRecord(1, bOut.toByteArray(), 0, bOut.toByteArray().length);
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            // The menu is replaced by a form holding only the expiry text and the quit command.
            if (flag == 1) {
                mainMenu = new Form(words[5]);
                mainMenu.append(expired);
                addMainMenuCommand(commands[QUIT_GAME]);
                mainMenu.setCommandListener(this);
            }
            if (flag == 2) {
                mainMenu = new Form(words[30]);
                mainMenu.append(words[13]);
                addMainMenuCommand(commands[QUIT_GAME]);
                mainMenu.setCommandListener(this);
            }
        }
        // The settings record is read in the order destroyApp writes it: int top score, byte
        // difficulty, sound and vibrate booleans; a missing or short record leaves score 0,
        // difficulty 0 and both options on.
        if (flag == 0) {
            int tempSound = SOUND_ON;
            int tempVibrate = VIBRATE_ON;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("Settings")));
                topScore = in.readInt();
                difficulty = in.readByte();
                if (!in.readBoolean()) {
                    tempSound = SOUND_OFF;
                }
                if (!in.readBoolean()) {
                    tempVibrate = VIBRATE_OFF;
                }
                in.close();
            } catch (Exception ex) {
            }
            // With no difficulty names the command is hidden and difficultyList stays null;
            // otherwise the stored difficulty must be a valid index into the list.
            if (difficultyNames.length == 0) {
                removeMainMenuCommand(commands[DIFFICULTY]);
            } else {
                difficultyList = new List(words[4], List.IMPLICIT, difficultyNames, null);
                difficultyList.addCommand(cancel);
                difficultyList.setCommandListener(this);
                difficultyList.setSelectedIndex(difficulty, true);
            }

            if (!sound) {
                removeMainMenuCommand(commands[SOUND_ON]);
                removeMainMenuCommand(commands[SOUND_OFF]);
                removeInGameString(commands[SOUND_OFF].getLabel());
            } else {
                // Passing a null Displayable applies the setting and swaps the commands without
                // showing the info form; for example a stored sound-off runs the SOUND_OFF branch,
                // which swaps in the sound-on command and label.
                commandAction(commands[tempSound], null);
            }
            if (!vibrate) {
                removeMainMenuCommand(commands[VIBRATE_ON]);
                removeMainMenuCommand(commands[VIBRATE_OFF]);
                removeInGameString(commands[VIBRATE_OFF].getLabel());
            } else {
                commandAction(commands[tempVibrate], null);
            }

            RecordStore rs = null;
            try {
                // Opening with create false throws when no save exists, so this serves as an
                // existence test.
                rs = RecordStore.openRecordStore("Save", false);
                rs.closeRecordStore();
            } catch (Exception ex) {
                //remove continue option if no "Save" recordStore
                removeMainMenuCommand(commands[CONTINUE]);
            }

            // Each instruction page becomes one Form page holding a single StringItem;
            // setInstructionsItems can replace these pages later.
            instructionItems = new Item[instructions.length][];
            for (int i = 0; i < instructionItems.length; i++) {
                instructionItems[i] = new Item[]{new StringItem(null, instructions[i])
                    };
            }
        }
        System.gc();
        // The splash is prepared only when colors is null or its first entry is not -1.
        if (colors == null || colors[0] != -1) {
            Image[] images = new Image[]{null, null};
            //fall back to the small title image; if that is missing too the splash screen is skipped
            try {
                // If bsg.png loads but title.png fails, images[0] keeps bsg.png and images[1]
                // becomes titlesm.png; if bsg.png fails, both become titlesm.png.
                images[0] = Image.createImage("/bsg.png");
                images[1] = Image.createImage("/title.png");
            } catch (Exception ex) {
                try {
                    images[1] = Image.createImage("/titlesm.png");
                    if (images[0] == null) {
                        images[0] = images[1];
                    }
                } catch (Exception ex2) {
                    colors = null;
                }
            }
            try {
                // A one-millisecond vibra pulse at start; devices without vibra throw, which is
                // ignored.
                DeviceControl.startVibra(1, 1);
            } catch (Exception ex) {
            }
            this.canvas.setLights(true);
            // With colors null the menu is shown directly; otherwise each image is shown over
            // colors[step] for 2500 ms, so colors needs at least two entries, before the menu
            // appears.
            if (colors == null) {
                first = mainMenu;
            } else {
                first = new BSGeneral(this, images, colors, 2500, mainMenu);
            }
        }
        System.gc();
    }

    //unused method of MIDlet
    protected void pauseApp() {
    }

    protected void startApp() {
        //the host paints only the screens of a started MIDlet
        if (first != null) {
            display.setCurrent(first);
            // Cleared so that a later startApp, after a pause, does not reset the screen.
            first = null;
        }
    }

    //turn off backlight on exit, write persistent values
    protected void destroyApp(boolean unconditional) {
        canvas.setLights(false);
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream dOut = new DataOutputStream(bOut);
            dOut.writeInt(topScore);
            dOut.writeByte(difficulty);
            dOut.writeBoolean(canvas.getSound());
            dOut.writeBoolean(canvas.getVibrate());
            //always contains at least top score and current difficulty and vibrate and sound settings
            writeRecord("Settings", bOut.toByteArray());
            dOut.close();
        } catch (Exception ex) {
        }
        // Settings are written before this call, so a failed write still lets the MIDlet exit.
        notifyDestroyed();
    }

    /**
     * Returns record 1 of the named store, or null; on any failure the store is deleted so a
     * damaged or empty store is not read again.
     */
    protected byte[] readRecord(String name) {
        RecordStore rs = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            record = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignore) {
            }
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignore2) {
            }
        }
        return record;
    }

    /**
     * Deleting first means the new store always holds exactly one record, at id 1 where readRecord
     * looks; on failure the partial store is deleted and false is returned.
     */
    protected boolean writeRecord(String name, byte[] record) {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignore) {
            }
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignore2) {
            }
            return false;
        }
    }

    /**
     * The in-game index is read before the old label is removed, so the new label lands at the
     * same position; an absent label gives -1 and the insert is skipped.
     */
    private void addRemCmd(int add, int rem) {
        removeMainMenuCommand(commands[rem]);
        addMainMenuCommand(commands[add]);
        int oldIndex = inGameStringIndex(commands[rem].getLabel());
        removeInGameString(commands[rem].getLabel());
        insertInGameString(commands[add].getLabel(), oldIndex);
    }

    /**
     * An Item may sit in only one Form at a time, so before a Form is built from a page's items,
     * whichever Form holds them must be emptied.
     */
    private void setUpInstructions() {
        // When the same page is shown again, the old Form still owns its items and is emptied
        // before the new Form takes them.
        if (infoForm != null && instructionIndex == instructionShown) {
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        }
        Form current = new Form(words[6], instructionItems[instructionIndex]);
        current.addCommand(quit);
        if (instructionIndex < instructionItems.length - 1) {
            current.addCommand(next);
        }
        current.setCommandListener(this);
        display.setCurrent(current);
        // After the switch, the previous page's Form is emptied so its items can be reused later.
        if (infoForm != null) {
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        }
        infoForm = current;
        instructionShown = instructionIndex;
    }

    /**
     * Every branch is a separate test rather than else-if; internal calls pass d as null to apply
     * a setting silently or the canvas to get the info message.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == commands[PLAY]) {
            //transition between main menu and new game
            new BSGeneral(this, words[7], NEW_GAME);
        }
        // Continue loads the saved game behind a loading form.
        if (c == commands[CONTINUE]) {
            new BSGeneral(this, words[7], LOAD_GAME);
        }
        if (c == commands[DIFFICULTY]) {
            // The list's selection goes to the main menu, while cancel goes back to the screen
            // saved here.
            previous = display.getCurrent();
            display.setCurrent(difficultyList);
        }
        if (c == commands[SOUND_ON]) {
            canvas.setSound(true);
            addRemCmd(SOUND_OFF, SOUND_ON);
            // d is null only for calls made during start-up, which must not show the confirmation
            // form.
            if (d != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[25])});
            }
        }
        if (c == commands[SOUND_OFF]) {
            canvas.setSound(false);
            addRemCmd(SOUND_ON, SOUND_OFF);
            if (d != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[24])});
            }
        }
        if (c == commands[VIBRATE_ON]) {
            canvas.setVibrate(true);
            addRemCmd(VIBRATE_OFF, VIBRATE_ON);
            if (d != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[36])});
            }
        }
        if (c == commands[VIBRATE_OFF]) {
            canvas.setVibrate(false);
            addRemCmd(VIBRATE_ON, VIBRATE_OFF);
            if (d != null) {
                showInfo(words[11], new Item[]{new StringItem(null, words[35])});
            }
        }
        if (c == commands[TOP_SCORE]) {
            //transition between main menu and top score screen
            display.setCurrent(new BSGeneral(this));
        }
        // Instructions always start at page 0, and quit returns to the screen saved here.
        if (c == commands[INSTRUCTIONS]) {
            previous = display.getCurrent();
            instructionIndex = 0;
            setUpInstructions();
        }
        if (c == commands[CREDITS]) {
            showInfo(words[2], new Item[]{new StringItem(null, credits)});
        }
        // destroyApp writes the settings, including any new top score, before exiting.
        if (c == commands[QUIT_GAME]) {
            destroyApp(false);
        }
        // A finished game discards the save and the Continue command; a new top score is stored in
        // memory, shown with the top-score screen and its melody, and persisted only by
        // destroyApp.
        if (c == canvas.GAME_ENDED) {
            try {
                RecordStore.deleteRecordStore("Save");
                removeMainMenuCommand(commands[CONTINUE]);
            } catch (Exception ex) {
            }
            if (canvas.getScore() > topScore) {
                topScore = canvas.getScore();
                //transition between gameover screen and top score screen
                display.setCurrent(new BSGeneral(this));
                canvas.playSound(topScoreSound);
            } else {
                display.setCurrent(mainMenu);
            }
        }
        // previous is set after showInfo, which overwrites it, so ok returns to the main menu
        // rather than the canvas.
        if (c == canvas.DEMO_ENDED) {
            showInfo(words[3], new Item[]{new StringItem(null, demoMessage)});
            previous = mainMenu;
        }
        if (c == canvas.DISPLAY_MENU) {
            display.setCurrent(canvasMenu);
        }
        if (c == canvas.DISPLAY_CANVAS) {
            display.setCurrent(canvas);
        }
        if (c == canvas.LEVEL_ENDED) {
            new BSGeneral(this, words[7], NEXT_LEVEL);
        }
        // These back commands return to the canvas from the in-game list and otherwise to
        // previous.
        if (c == ok || c == cancel || c == quit) {
            if (display.getCurrent() == canvasMenu) {
                display.setCurrent(canvas);
            } else {
                display.setCurrent(previous);
            }
        }
        // next is added only when another page follows, so the index stays within the page array.
        if (c == next) {
            instructionIndex++;
            setUpInstructions();
        }
        // Sent by the implicit lists when an entry is chosen.
        if (c == List.SELECT_COMMAND) {
            if (d == difficultyList) {
                difficulty = difficultyList.getSelectedIndex();
                display.setCurrent(mainMenu);
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[12])) {
                canvas.setPaused(true);
                display.setCurrent(canvas);
                insertInGameString(words[22], inGameStringIndex(words[12]));
                removeInGameString(words[12]);
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[22])) {
                canvas.setPaused(false);
                display.setCurrent(canvas);
                insertInGameString(words[12], inGameStringIndex(words[22]));
                removeInGameString(words[22]);
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(words[20])) {
                // The save itself runs later through callSerially; if an entry labelled like the
                // quit-game command exists, it is selected and dispatched through the label loop
                // below.
                new BSGeneral(this, words[23], SAVE_GAME);

                int index = inGameStringIndex(words[21]);
                if (index != -1) {
                    canvasMenu.setSelectedIndex(index, true);
                    commandAction(List.SELECT_COMMAND, canvas);
                }
            } else {
                // Other entries are matched to a command by label and run with the canvas as d, so
                // a setting change shows its confirmation form.
                for (int i = 0; i < commands.length; i++) {
                    if (canvasMenu.getString(canvasMenu.getSelectedIndex()) == commands[i].getLabel()) {
                        commandAction(commands[i], canvas);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each inner array becomes the items of one instruction page.
     */
    protected void setInstructionsItems(Item[][] instructionItems) {
        this.instructionItems = instructionItems;
    }

    /**
     * The current screen is recorded as previous so ok returns there; callers that want another
     * target overwrite previous afterwards.
     */
    protected void showInfo(String title, Item[] info) {
        previous = display.getCurrent();
        Form fromList = new Form(title, info);
        fromList.addCommand(ok);
        fromList.setCommandListener(this);
        display.setCurrent(fromList);
    }

    protected void addMainMenuCommand(Command command) {
        mainMenu.addCommand(command);
    }

    protected void removeMainMenuCommand(Command command) {
        mainMenu.removeCommand(command);
    }

    /**
     * Returns the first entry whose text equals option, or -1.
     */
    protected int inGameStringIndex(String option) {
        for (int i = 0; i < canvasMenu.size(); i++) {
            if (canvasMenu.getString(i).equals(option)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index of -1 is ignored, so swapping a label that is not in the list does nothing.
     */
    protected void insertInGameString(String option, int index) {
        if (index != -1) {
            canvasMenu.insert(index, option, null);
        }
    }

    protected void removeInGameString(String option) {
        int index = inGameStringIndex(option);
        if (index != -1) {
            canvasMenu.delete(index);
        }
    }

    /**
     * Three constructors pick the mode: a loading form with a gauge, a timed image sequence, or
     * the top-score text screen.
     */
    protected static class BSGeneral extends FullCanvas implements Runnable {

        private Image[] frames;
        private int[] colors;
        private int delay;
        /**
         * step indexes both frames and colors for the frame being painted.
         */
        private int step;
        private Displayable returnTo;
        private Gauge gauge;
        /**
         * -1 marks the frame or top-score mode; any other value names the loading work for run.
         */
        private int type;
        private final BSMenu owner;

        /**
         * The canvas itself is never shown; the gauge form is made current and run is queued on
         * the UI thread, where the canvas methods get the gauge to report progress.
         */
        public BSGeneral(BSMenu owner, String gaugeLabel, int type) {
            this.owner = owner;
            delay = 0;
            step = 0;
            gauge = new Gauge(gaugeLabel, false, 100, 0);
            this.type = type;
            owner.display.setCurrent(new Form(owner.words[16], new Item[]{gauge
                    }));
            owner.display.callSerially(this);
        }

        /**
         * delay is the time each frame stays up; nothing is shown until the caller makes this
         * canvas current.
         */
        public BSGeneral(BSMenu owner, Image[] frames, int[] colors, int delay, Displayable returnTo) {
            this.owner = owner;
            step = 0;
            type = -1;
            this.frames = frames;
            this.colors = colors;
            this.delay = delay;
            this.returnTo = returnTo;
        }

        /**
         * frames stays null so paint draws the score text, and delay 0 means no timer thread and
         * any key returns to the main menu.
         */
        public BSGeneral(BSMenu owner) {
            this.owner = owner;
            delay = 0;
            step = 0;
            type = -1;
            colors = new int[]{0};
            returnTo = owner.mainMenu;
        }

        /**
         * In frame mode this runs on a new thread started by each paint; in loading mode it runs
         * once through callSerially.
         */
        public void run() {
            if (type == -1) {
                //still displaying frames
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                }
                // With two frames: frame 0 is painted, a thread sleeps 2500 ms and moves to frame
                // 1, whose paint starts a thread that sleeps again and then shows returnTo.
                if (step == frames.length - 1) {
                    owner.display.setCurrent(returnTo);
                } else {
                    step++;
                    repaint();
                }
            } else {
                switch (type) {
                    case (NEW_GAME):
                        owner.canvas.startGame(owner.difficulty, gauge);
                        break;

                    case (NEXT_LEVEL):
                        owner.canvas.nextLevel(gauge);
                        break;

                    case (SAVE_GAME):
                        // On success Continue is offered again and the main menu shown; on failure
                        // an error form is shown that returns to the main menu.
                        if (owner.writeRecord("Save", owner.canvas.saveGame(gauge))) {
                            owner.addMainMenuCommand(owner.commands[CONTINUE]);
                            owner.display.setCurrent(owner.mainMenu);
                        } else {
                            owner.showInfo(owner.words[14], new Item[]{new StringItem(null, owner.words[29])});
                            owner.previous = owner.mainMenu;
                        }
                        break;

                    case (LOAD_GAME):
                        try {
                            // Any exception while reading or loading deletes the save and hides
                            // Continue before the error form is shown.
                            owner.canvas.loadGame(owner.readRecord("Save"), gauge);
                            owner.display.setCurrent(owner.canvas);
                        } catch (Exception ex) {
                            try {
                                RecordStore.deleteRecordStore("Save");
                            } catch (Exception ignore) {
                            }
                            owner.removeMainMenuCommand(owner.commands[CONTINUE]);
                            owner.showInfo(owner.words[14], new Item[]{new StringItem(null, owner.words[28])});
                            owner.previous = owner.mainMenu;
                        }
                        break;
                }
            }
        }

        /**
         * Only screens without delay, namely the top-score screen, react to keys; the splash
         * ignores them.
         */
        public void keyPressed(int keyCode) {
            if (delay == 0) {
                owner.display.setCurrent(returnTo);
            }
        }

        /**
         * Every paint with a nonzero delay starts a thread that advances to the next frame.
         */
        public void paint(Graphics g) {
            if (delay != 0) {
                (new Thread(this)).start();
            }
            if (frames != null) {
                g.setColor(colors[step]);
                g.fillRect(0, 0, getWidth(), getHeight() + 1);
                g.drawImage(frames[step], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // White background with three heading lines stacked one font height apart from the
                // top.
                g.setGrayScale(255);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setGrayScale(0);
                g.setFont(owner.canvas.getFont(owner.tsFont));
                g.drawString(owner.words[31], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString(owner.words[32], getWidth() / 2, g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.drawString(owner.topScore + "", getWidth() / 2, g.getFont().getHeight() * 2, Graphics.TOP | Graphics.HCENTER);

                // The second font is used for two lines anchored at the bottom, the first one font
                // height above it.
                g.setFont(owner.canvas.getFont(owner.pkFont));
                g.drawString(owner.words[17], getWidth() / 2, getHeight() - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(owner.words[18], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}
