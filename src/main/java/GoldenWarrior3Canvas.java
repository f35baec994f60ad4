/*
 * Runs a platform game one screen at a time. Level data from a resource fills a 7x10 cell grid for
 * each screen. The player walks, jumps, climbs, punches monsters and collects items, and the
 * result is drawn centred on the canvas with a status bar below. A background EnvironmentThread
 * drives play by calling the synchronized UnifiedMethod every 100 ms with codes 2 to 7 (input,
 * player physics, screen change, monster movement, monster combat, pickups) and then repainting.
 * Key handlers only record the held direction in KeyPressed for the thread to use. GameOver moves
 * through 1 (out of lives) or 2, 3 and 4 (scrolling end text, waiting for a key, score screen),
 * and each change comes with a new thread whose run method picks the matching sequence; cells
 * changed during play are logged in levelStatus so a saved game can rebuild them.
 */
import com.jalderia.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the main carcass for the game's presentation,
 * as opposed to it's environment.
 */
public class GoldenWarrior3Canvas extends BSCanvas {

	/** An offset used for modifying player positions on hits */
	private byte HSOffset[][]={{0,1,-1,2,-2,-1,1,0},{0,-1,1,2,-2,1,-1,0}};

	/** Backbuffer graphics*/
	private Image backbuffer;
	/**
	 * DrawBackGround draws the static screen through this surface, and paint copies the buffer
	 * each frame before drawing sprites on top.
	 */
	private Graphics backsurface;
	/** Ths is the main character tileset, kept separately from the environment images*/
	private Image Player[];
	/** Monster tileset, first index is the monster type, second is it's frame */
	private Image MonsterGraphics[][];
	/** Tileset image for the environment*/
	private Image tileset[];

	/** An image for the option key override area*/
	private Image Options;
	/** The digit images used to draw the score and lives*/
	private Image Numbers[];
	/** Images for the key icon, the end screen and the lives heart*/
	private Image KeyGraphic,endScreen,heart;

	/** X offset of the backbuffer. Used to center the image*/
	private int OffsetX;
	/** Y offset of the backbuffer. Used to center the image*/
	private int OffsetY;

	/** This flag is used to stop odd actions from occouring before the game has started */
	private volatile boolean FirstMove;
	/** Half the canvas width. Useful in a couple of places */
	private int HalfWidth=getWidth()/2;
	/** Half the canvas height. Useful in a couple of places */
	private int HalfHeight=getHeight()/2;

	/** The Game thread for most activities in this app */
	private EnvironmentThread GameThread;
	/** The collection of currently active monsters*/
	private Vector ActiveMonsters=new Vector();
	/** The colours of the healthbar*/
	private int HealthColours[]={0x000000,0xFF0000,0xFF0000,0x0000FF,0x00FF00,0x00FF00};

	/**The level data, a 7x10 grid of block types for each screen*/
	private byte map[][][];
	/** Background image data, here's how it goes: level,TXY*/
	private int backimages[][];
	/** Front image data, does the same as backimages above*/
	private int frontimages[][];

	/** The screen to move to in each of the four directions, indexed against screen*/
	private byte movedirections[][];

	/** The monster data, indexed against screen: x,y,type*/
	private byte monsterdata[][];

	/** The player's x,y position*/
	private int UserX=9;
	/**
	 * Pixel coordinates inside the 120x84 backbuffer; the player is a 12x24 box whose top-left
	 * corner is (UserX, UserY), as the +11 and +23 offsets in the Test helpers show.
	 */
	private int UserY=9;

	/** How healthy the player is*/
	private int UserHealth;
	/** The way the player is facing*/
	private byte UserDirection;
	/** The screen the user is on*/
	private int UserScreen;
	/** Is the player ducking?*/
	private boolean Ducking;
	/** How much player has jumped. 0=no jump, 1>= is jump*/
	private int Jumping;
	/** How much player is falling*/
	private int Falling;
	/** How much user has been hit*/
	private int BeenHit;
	/** How much user is engaged in a hit*/
	private int Hitting;
	/** What frame the user is showing*/
	private int UserFrame;

	/** Is the user currently carrying a key? */
	private boolean CarryingKey;

	/** Can the player's current hit still damage a monster*/
	private boolean DamagingHit;

	/** The player's lives left*/
	private int Lives;
	/** The player's last saved position*/
	private int PrevUX;
	/**
	 * Respawn point used by ReduceUserHealth after a lost life; each screen change sets it to the
	 * position where the player entered.
	 */
	private int PrevUY;
	private int PrevS;

	/** How much of the time bonus is left*/
	private int TimeBonus;

	/** the most recent key pressed*/
	private int KeyPressed = -1;

	/** The game's score as a zero padded string*/
	private String ScoreString;

	/** Keeps tabs on if the game is over*/
	private int GameOver;

	/** Is the user currently invulnerable?*/
	private boolean Invulnerable;

	/** Scrolling text measurement*/
	private int ScrollText;

	/** Has the end text been set up*/
	private boolean EndTextSetup=false;

	/** How much to display in the text scroller*/
	private int TextDisplayLength;

	/** The sleep timer for the text thread. i.e. how long still unless text scrolls*/
	private int TextSleepTimer;

	/** A tileset of hollow blocks*/
	private Image statictileset[];

	/** A scan table, for the instant-door operation of the key block*/
	private int ScanDoor[][]={{-1,0},{1,0},{0,-1},{0,1}};

	/** The status of the level, this stores the current alterations in it, so we can obliterate it pretty easilly*/
	private Vector levelStatus;

	/** The statusbar offset. This depends on which side the options key is, making options easier to press*/
	private int StatusBarOffset,OptionsLocation;

        //---------------------------------------------------------
        //
        //  Cheat codeness...
        //
        //---------------------------------------------------------

        // Cheat vector
        private Vector cv=new Vector(5);
        // Key press vector
        private Vector kpv=new Vector(5);
        // Max length of key press vector
        private int mcl=5;

        // Sound vector
        private Object[] Sounds=new Object[3];

        // Load graphics and sounds
        public void loadGraphics()
        {
                // Sounds[0] doubles as the loaded flag, so the call that each loadLevel makes does
                // nothing after the first successful load.
                if(Sounds[0]!=null)
                        return;
                try
                {
                        // Each resource is read by loadSound and wrapped as a tone-format Sound;
                        // index 0 is played when the level ends, 1 for pickups and 2 when a
                        // monster is removed.
                        Sounds[0]=new Sound(loadSound("/sound2.snd"),Sound.FORMAT_TONE);
                        Sounds[1]=new Sound(loadSound("/sounda.snd"),Sound.FORMAT_TONE);
                        Sounds[2]=new Sound(loadSound("/scream.snd"),Sound.FORMAT_TONE);
                        // StatusBar.png is a strip sheet: ten 3-pixel digits in columns 0 to 29,
                        // then the options image from column 30 onward, which the negative draw
                        // offsets below cut out.
                        Image temp=Image.createImage("/StatusBar.png");
                        Options=Image.createImage(32,8);
                        // Drawing at x=-30 into a 32x8 image keeps only columns 30 to 61 of the
                        // sheet.
                        Options.getGraphics().drawImage(temp,-30,0,Graphics.LEFT|Graphics.TOP);
                        Numbers=new Image[10];
                        for(int a=0;a<10;a++)
                        {
                                Numbers[a]=Image.createImage(3,8);
                                // Digit a comes from columns a*3 to a*3+2; for example, digit 7 is
                                // drawn at x=-21, so columns 21 to 23 land in its 3x8 image.
                                Numbers[a].getGraphics().drawImage(temp,-(a*3),0,Graphics.LEFT|Graphics.TOP);
                        }
                        KeyGraphic=Image.createImage("/key-icon.png");
                        heart=Image.createImage("/heart.png");
                }catch(Exception e){/*There is no point to handling this*/}
        }
        // Load a sound
        public byte[] loadSound(String location)
        {
                try
                {
                        // Sound resources start with a 16-bit length followed by that many bytes;
                        // readShort is signed, so a length above 32767 becomes negative, the
                        // allocation throws and null is returned.
                        DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream(location));
                        byte[] sound=new byte[dis.readShort()];
                        for(int a=0;a<sound.length;a++)
                                sound[a]=dis.readByte();
                        dis.close();
                        return sound;
                }catch(Exception e){return null;}
        }

        // Add a cheat
        public void addCheatSequence(int id,int[] data)
        {
                // Each entry pairs the id, wrapped in a one-element array, with the key code
                // sequence that triggers it.
                cv.addElement(new int[][]{{id},data});
        }

        // Retrieve the cheat id, -1 if no cheat in action
        protected int getCheat(int keyCode)
        {
                int retWith=-1;
                // kpv holds recent key codes, oldest first. The new code is appended before
                // matching and the oldest is dropped afterwards, so with mcl=5 the window checked
                // is the last five presses since the last match. Presses A,B,C,D,E are checked as
                // [A,B,C,D,E], and a following F is checked as [B,C,D,E,F].
                kpv.addElement(new Integer(keyCode));
                Integer[] kpA=new Integer[kpv.size()];
                kpv.copyInto(kpA);

                for(int a=0;a<cv.size();a++)
                {
                        int[][] cheats=(int[][])cv.elementAt(a);
                        // Chcek for length based accuracy
                        if(cheats[1].length<=kpA.length)
                        {
                                // The cheat is assumed to match, and retWith goes back to -1 on
                                // any differing key, so only a cheat whose whole sequence equals
                                // the start of the history survives.
                                retWith=cheats[0][0];
                                // Now check each key as you go along
                                for(int b=0;b<cheats[1].length;b++)
                                {
                                        if(cheats[1][b]!=kpA[b].intValue())
                                                retWith=-1;
                                }
                                // Now if there's still a match
                                if(retWith!=-1)
                                {
                                        // A match clears the history so the same presses cannot
                                        // fire again, and setting a to cv.size() ends the scan.
                                        kpv.removeAllElements();
                                        a=cv.size();
                                }
                        }
                }
                if(kpv.size()>=mcl)
                        kpv.removeElementAt(0);
                return retWith;
        }

        // The level loading
        private void loadLevel(Gauge g)
        {
                loadGraphics();
		try
		{
			// The end image is released and the collector run before the level arrays are
			// allocated, freeing heap for them.
			endScreen=null;
			System.gc();
			// The resource holds an int entry count, then one entry per screen index: an int that
			// is skipped, four move-direction bytes, 70 map bytes row by row, a short count of
			// back images with x, y, tile shorts, the same for front images, and a short count of
			// monsters with x, y, type bytes.
			DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream("/level"));
			int NumberOfLevels=dis.readInt();
			map=new byte[NumberOfLevels][7][10];
			backimages=new int[NumberOfLevels][];
			frontimages=new int[NumberOfLevels][];
			movedirections=new byte[NumberOfLevels][4];
			monsterdata=new byte[NumberOfLevels][];
			for(int a=0;a<NumberOfLevels;a++)
			{
                                // Progress is a percentage of entries read; for example, entry 3
                                // of 12 shows 25.
                                g.setValue(a*100/NumberOfLevels);
				dis.readInt();
				for(int b=0;b<4;b++)
					movedirections[a][b]=dis.readByte();
				for(int y=0;y<7;y++)
					for(int x=0;x<10;x++)
					{
						map[a][y][x]=dis.readByte();
						// Raw codes 1, 3 and 6 become -1, -2 and -3, so every blocking cell is
						// negative and the Test helpers check solidity with < 0. The key opens -2
						// cells, and standing on -3 costs health.
						if(map[a][y][x]==1)
							map[a][y][x]=-1;
						else if(map[a][y][x]==3)
							map[a][y][x]=-2;
						else if(map[a][y][x]==6)
							map[a][y][x]=-3;
					}
				short numbackimages=dis.readShort();
				backimages[a]=new int[numbackimages*3];
				for(int b=0;b<numbackimages;b++)
				{
					int fx=dis.readShort();
					int fy=dis.readShort();
					int ft=dis.readShort();
					// Stored as tile, x, y although read as x, y, tile; DrawBackGround expects the
					// tile index at offset 0.
					backimages[a][b*3]=ft;
					backimages[a][b*3+1]=fx;
					backimages[a][b*3+2]=fy;
				}
				short numfrontimages=dis.readShort();
				frontimages[a]=new int[numfrontimages*3];
				for(int b=0;b<numfrontimages;b++)
				{
					// Same reordering as the back images, so paint finds the tile index first.
					frontimages[a][b*3+1]=dis.readShort();
					frontimages[a][b*3+2]=dis.readShort();
					frontimages[a][b*3]=dis.readShort();
				}
				short nummonsters=dis.readShort();
				monsterdata[a]=new byte[nummonsters*3];
				for(int b=0;b<nummonsters;b++)
				{
					// Triples of x, y, type that SetupMonsters turns into live records.
					monsterdata[a][b*3]=dis.readByte();
					monsterdata[a][b*3+1]=dis.readByte();
					monsterdata[a][b*3+2]=dis.readByte();
				}
			}
			dis.close();
		}catch(Exception e){}
        }

	public void startGame(int level,Gauge g)
	{
		// Graphics are created on the first start or load only; later games reuse them.
		if(backbuffer==null)
                {
                        try
                        {
                                backbuffer=Image.createImage(120,84);
                                backsurface=backbuffer.getGraphics();
                                // Centres the 120x84 backbuffer; for example, a 128x128 canvas
                                // gives offsets 4 and 22.
                                OffsetX=(getWidth()-backbuffer.getWidth())/2;
                                OffsetY=(getHeight()-backbuffer.getHeight())/2;
                                // Tile images load by index from /0.png to /18.png, matching the
                                // tile numbers stored in backimages and frontimages.
                                tileset=new Image[19];
                                Player=new Image[12];
                                // paint uses [0][0..3] for a walking first-kind monster, [0][4..6]
                                // for its dying frames and [1][0..1] for the second kind.
                                MonsterGraphics=new Image[2][7];
                                statictileset=new Image[4];
                                for(int a=0;a<statictileset.length;a++)
                                        statictileset[a]=Image.createImage("/e"+a+".png");
                                MonsterGraphics[0][0]=Image.createImage("/m00.png");
                                MonsterGraphics[0][1]=Image.createImage("/m01.png");
                                MonsterGraphics[0][2]=Image.createImage("/m02.png");
                                MonsterGraphics[0][3]=Image.createImage("/m03.png");
                                MonsterGraphics[0][4]=Image.createImage("/m04.png");
                                MonsterGraphics[0][5]=Image.createImage("/m05.png");
                                MonsterGraphics[0][6]=Image.createImage("/m06.png");
                                MonsterGraphics[1][0]=Image.createImage("/m10.png");
                                MonsterGraphics[1][1]=Image.createImage("/m11.png");
                                MonsterGraphics[1][2]=Image.createImage("/m12.png");
                                MonsterGraphics[1][3]=Image.createImage("/m13.png");
                                for(int a=0;a<tileset.length;a++)
                                        tileset[a]=Image.createImage("/"+a+".png");
                                for(int a=0;a<12;a++)
                                        Player[a]=Image.createImage("/c"+a+".png");
                        }catch(Exception e){}
                }
                UserDirection=0;
		Jumping=0;
		Falling=0;
		BeenHit=0;
		Hitting=0;
		UserFrame=0;
		// Opened doors and taken items from a previous game are forgotten, since loadLevel below
		// reloads the unchanged map.
		levelStatus.removeAllElements();
		Lives=5;
		paused=false;
		// The start is cell (8,4), while the respawn point is cell (6,3) until the first screen
		// change overwrites it.
		UserX=8*12;
		UserY=4*12;
		PrevUX=72;
		PrevUY=3*12;
		Invulnerable=false;
		ScrollText=-1;
		GameOver=0;
		UserScreen=0;
		score=0;
		// TimeBonus drops by one per game tick, and whatever remains is added to the score when
		// the exit is reached.
		TimeBonus=5000;
                // loadLevel must run before DrawBackGround and SetupMonsters, which read the
                // per-screen arrays it fills.
                loadLevel(g);

		UserHealth=5;
		CarryingKey=false;
		DamagingHit=false;

		// Zero padded to four digits, so score 0 gives "0000"; paint draws one digit image per
		// character.
		ScoreString=ExtendString(""+score,4);
		DrawBackGround();
		SetupMonsters();
		// Asks the listener to show this canvas; once shown, showNotify starts the game thread.
		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS,this);
	}

        public void nextLevel(Gauge g){}

	public byte[] saveGame(Gauge g)
	{
		try
		{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// The field order here is the save format; loadGame reads the same fields in the same
			// order and widths, so both must change together.
			dos.writeInt(TimeBonus);
			// Screen, health, lives and the motion counters are cut to a byte, so each must stay
			// within -128 to 127 to survive a save.
			dos.writeByte((byte)UserScreen);
			dos.writeInt(UserX);
			dos.writeInt(UserY);
			dos.writeByte((byte)UserHealth);
			dos.writeByte((byte)Lives);
			dos.writeByte((byte)Jumping);
			dos.writeByte((byte)Falling);
			dos.writeByte((byte)BeenHit);
			dos.writeByte((byte)Hitting);
			dos.writeBoolean(CarryingKey);
			dos.writeBoolean(DamagingHit);
			dos.writeInt(score);
			dos.writeByte((byte)UserDirection);
			dos.writeInt(PrevUX);
			dos.writeInt(PrevUY);
			dos.writeInt(PrevS);

			// Each levelStatus entry is the screen, row and column of a cell cleared during play.
			dos.writeShort((short)levelStatus.size());
			for(int a=0;a<levelStatus.size();a++)
			{
				byte[] tc=(byte[])levelStatus.elementAt(a);
				dos.writeByte(tc[0]);
				dos.writeByte(tc[1]);
				dos.writeByte(tc[2]);
			}
			// Each monster is written as its raw 7-byte record, which loadGame reads back in
			// 7-byte chunks.
			dos.writeShort((short)ActiveMonsters.size());
			for(int a=0;a<ActiveMonsters.size();a++)
				dos.write((byte[])ActiveMonsters.elementAt(a));
			baos.flush();
			baos.close();
			return baos.toByteArray();
		}catch(Exception e){return null;}
	}

	public void loadGame(byte[] buffer,Gauge g)
	{
		if(backbuffer==null)
                {
                        try
                        {
                                backbuffer=Image.createImage(120,84);
                                backsurface=backbuffer.getGraphics();
                                OffsetX=(getWidth()-backbuffer.getWidth())/2;
                                OffsetY=(getHeight()-backbuffer.getHeight())/2;
                                tileset=new Image[19];
                                Player=new Image[12];
                                MonsterGraphics=new Image[2][7];
                                statictileset=new Image[4];
                                for(int a=0;a<statictileset.length;a++)
                                        statictileset[a]=Image.createImage("/e"+a+".png");
                                MonsterGraphics[0][0]=Image.createImage("/m00.png");
                                MonsterGraphics[0][1]=Image.createImage("/m01.png");
                                MonsterGraphics[0][2]=Image.createImage("/m02.png");
                                MonsterGraphics[0][3]=Image.createImage("/m03.png");
                                MonsterGraphics[0][4]=Image.createImage("/m04.png");
                                MonsterGraphics[0][5]=Image.createImage("/m05.png");
                                MonsterGraphics[0][6]=Image.createImage("/m06.png");
                                MonsterGraphics[1][0]=Image.createImage("/m10.png");
                                MonsterGraphics[1][1]=Image.createImage("/m11.png");
                                MonsterGraphics[1][2]=Image.createImage("/m12.png");
                                MonsterGraphics[1][3]=Image.createImage("/m13.png");
                                for(int a=0;a<tileset.length;a++)
                                        tileset[a]=Image.createImage("/"+a+".png");
                                for(int a=0;a<12;a++)
                                        Player[a]=Image.createImage("/c"+a+".png");
                                endScreen=Image.createImage("/end.png");
                        }catch(Exception e){}
                }
		// Clearing both vectors first means the restored lists hold only what the save contains.
		levelStatus.removeAllElements();
		ActiveMonsters.removeAllElements();
		Invulnerable=false;
		ScrollText=-1;
		GameOver=0;

		// The level is reloaded unchanged, then the saved levelStatus entries are replayed onto
		// it.
		loadLevel(g);
		try
		{
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(buffer));
			TimeBonus=dis.readInt();
			UserScreen=dis.readByte();
			UserX=dis.readInt();
			UserY=dis.readInt();
			UserHealth=dis.readByte();
			Lives=dis.readByte();
			Jumping=dis.readByte();
			Falling=dis.readByte();
			BeenHit=dis.readByte();
			Hitting=dis.readByte();
			CarryingKey=dis.readBoolean();
			DamagingHit=dis.readBoolean();
			score=dis.readInt();
			UserDirection=dis.readByte();
			paused=false;
			PrevUX=dis.readInt();
			PrevUY=dis.readInt();
			PrevS=dis.readInt();
			ScoreString=ExtendString(""+score,4);
			short s=dis.readShort();
			for(int a=0;a<s;a++)
			{
				byte[] b=new byte[3];
				b[0]=dis.readByte();
				b[1]=dis.readByte();
				b[2]=dis.readByte();
				levelStatus.addElement(b);
				// Replaying zeroes the cell again, so doors opened and items taken before saving
				// stay gone; the entry is also logged again so a later save keeps it.
				map[b[0]][b[1]][b[2]]=0;
			}
			s=dis.readShort();
			for(int a=0;a<s;a++)
			{
				// Monsters come back from their saved bytes rather than from SetupMonsters,
				// keeping their positions, health and facing.
				byte[] c=new byte[7];
				dis.read(c,0,c.length);
				ActiveMonsters.addElement(c);
			}
			DrawBackGround();
			dis.close();
		}catch(Exception e){System.out.println(e.toString());}
		// The canvas is shown even when reading failed; the catch only prints the exception.
		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS,this);
	}

	/**
	 * The creator.
	 */
        public GoldenWarrior3Canvas()
        {
                // levelStatus must exist before startGame or loadGame clear it. The cheat ids are
                // the values keyPressed switches on while paused: 0 sets lives to 9, 1 refills
                // health, 3 gives the key and 4 moves the player to screen 30.
                levelStatus=new Vector();

                // A few cheat codes
                addCheatSequence(0,new int[]{53, 49, 57, 51, 55});
                addCheatSequence(1,new int[]{42, 42, 35, 42, 48});
                addCheatSequence(2,new int[]{49, 53, 57, 42, 42});
                addCheatSequence(3,new int[]{49, 52, 57, 42, 48});
                addCheatSequence(4,new int[]{48, 55, 55, 49, 52});
        }

	protected void showNotify()
	{
		//Do an end text setup as necessary
		if(EndTextSetup==false)
		{
			// langT[6] is read as a rate, so TextSleepTimer is 1000 divided by it; for example, 10
			// gives 100 ms per scroll step.
			TextSleepTimer=1000/Integer.parseInt(super.langT[6]);
			Font f=getFont(super.langA[1]);
			// The scroller shows about one and a half screen widths of characters, counted in
			// space widths; a 128-pixel screen with a 4-pixel space gives 48 characters.
			TextDisplayLength=((getWidth()/f.stringWidth(" "))*3)/2;
			// The end text is padded with half a screen of spaces on each side, so it starts off
			// to the right and scrolls fully out; the example above adds 16 spaces to each end.
			int spaces=(getWidth()/2)/f.stringWidth(" ");
			for(int p=0;p<spaces;p++)
				super.langT[1]=" "+super.langT[1]+" ";
			// The padding must happen once only, or every showNotify would lengthen the text
			// again.
			EndTextSetup=true;
			System.gc();
		}

		// Set up the statusbar offsets
		if(super.KEY_OPTIONS==BSG_OPTIONS_LAYOUT_LEFT)
		{
			// With the options key on the left, the options image sits at x=0 and the stats start
			// 61 pixels from the right edge. On the right layout the stats start at 0 and the
			// options image fills the last 32 pixels, its own width. Any other layout value leaves
			// both offsets as they were.
			StatusBarOffset=getWidth()-61;
			OptionsLocation=0;
		}else if(super.KEY_OPTIONS==BSG_OPTIONS_LAYOUT_RIGHT)
		{
			StatusBarOffset=0;
			OptionsLocation=getWidth()-32;
		}
                // FirstMove false makes the new thread spin until the next key press, so play does
                // not resume the moment the canvas reappears.
                FirstMove=false;
                // A new thread is made only when there is none or the old one has been told to
                // die, since a Thread object cannot be started twice.
                if(GameThread==null || GameThread.DieNow)
                	GameThread=new EnvironmentThread(this);
	}

	/**
	 * Stops the game thread by flag when the canvas leaves the screen; the thread exits at the top
	 * of its next loop, and showNotify creates another.
	 */
	protected void hideNotify()
	{
		// Not when the canvas was shown again before this came
		if(GameThread!=null && !isShown())
			GameThread.DieNow=true;
	}

	/**
	 * Do a key action. This is called by the Canvas object.
	 * @param command The key code pressed.
	 */
        protected void keyPressed(int command)
        {
                // In states 1 and 4 the thread is showing a timed message and then ends the game,
                // so keys are ignored.
                if((GameOver==1) | (GameOver==4))
                	return;
        	// Allow us to skip text
        	if(GameOver==2)
        	{
        		// State 2 before scrolling starts means the thread is in its ten-second wait with
        		// DieNow set, so UnifiedMethod(10) starts the scrolling thread at once; keys are
        		// ignored once scrolling has begun.
        		if(ScrollText<0)
				UnifiedMethod(10,null);
			return;
		}else if(GameOver==3)
		{
			// State 3 means the text has finished, and a key moves on to the score screen.
			UnifiedMethod(102,null);
			return;
		}
		// Pop the menu canvas
		if(command==super.KEY_OPTIONS)
		{
                	commandListener.commandAction(BSCanvas.DISPLAY_MENU,this);
			return;
		}
                // Here we have the paused area
                if(paused)
                {
                        // While paused, every key feeds the cheat matcher instead of moving the
                        // player, and the screen is repainted afterwards.
                        int cc=getCheat(command);
                        switch(cc)
                        {
                                case(0):
                                {
                                        Lives=9;
                                        break;
                                }
                                case(1):
                                {
                                        UserHealth=5;
                                        break;
                                }
                                case(3):
                                {
                                        CarryingKey=true;
                                        break;
                                }
                                case(4):
                                {
                                        // Cheat 4 puts the player at pixel (60,12) on screen 30
                                        // and makes that the respawn point; the level data must
                                        // contain screen 30 or the array lookups throw.
                                        UserX=5*12;
                                        UserY=1*12;
                                        PrevUX=5*12;
                                        PrevUY=1*12;
                                        UserScreen=30;
                                        DrawBackGround();
                                        SetupMonsters();
                                        break;
                                }

                        }
                       	UnifiedMethod(-1,null);
                        return;
                }
                // Any unpaused key releases a waiting game thread, which spins until FirstMove is
                // true.
                FirstMove=true;
                int act=getGameAction(command);
                // Keys are ignored during knock-back or a punch, and KeyPressed keeps its previous
                // value.
                if(BeenHit!=0 || Hitting!=0)
                	return;
                // KeyPressed codes are 0 up, 1 right, 2 down, 3 left, 4 fire and 6 use key; the
                // number keys duplicate the game actions.
                if((act==Canvas.LEFT) || (command==Canvas.KEY_NUM4))
                {
                	KeyPressed=3;
                }else if((act==Canvas.UP) || (command==Canvas.KEY_NUM2))
                {
                	KeyPressed=0;
                }else if((act==Canvas.RIGHT) || (command==Canvas.KEY_NUM6))
                {
                	KeyPressed=1;
                }else if((act==Canvas.DOWN) || (command==Canvas.KEY_NUM8))
                {
                	KeyPressed=2;
                }else if((act==Canvas.FIRE) || (command==Canvas.KEY_NUM5))
                {
                	KeyPressed=4;
                }else if(command==Canvas.KEY_NUM1)
                {
                	KeyPressed=6;
                }
        }

        protected void keyReleased(int command)
        {
                // Movement lasts only while a key is held, since each tick reads KeyPressed and a
                // release stops it from the next tick.
                KeyPressed=-1;
        }

        /**
	 * The action catcher. This is basically a method qhich does if-else loads of
	 * stuff depending on an int number passed in.
	 * @param type The type to do.
	 * @param Data Unused.
	 */
        public synchronized void UnifiedMethod(int type,Object Data)
        {
                //repaints.
                if(type==-1)
                        repaint();
                //Restarts the repeater thread if it has died
                if(type==10)
                {
                        // The thread is replaced only if the current one is marked to die, so a
                        // second call after the restart does nothing.
                        if(GameThread.DieNow==true)
                                GameThread=new EnvironmentThread(this);
                }
                //User update routine.
                else if(type==2)
                {
                        //The player has hit the key button. Open any door next to them.
                        if(KeyPressed==6)
                        {
                                // Doors open only with a key and when the player is exactly grid
                                // aligned, so the neighbours checked are whole cells.
                                if(CarryingKey)
                                {
                                        int dx=UserX%12;
                                        int dy=UserY%12;
                                        if(dx==0 && dy==0)
                                        {
                                                int Y=UserY/12;
                                                int X=UserX/12;
                                                // Only the left or right neighbour starts the
                                                // search, and the left one wins when both are doors.
                                                if((TestGrid(X-1,Y)==-2) || (TestGrid(X+1,Y)==-2))
                                                {
                                                	Vector doorv=new Vector();
                                                	int t=X;
                                                	if(TestGrid(X-1,Y)==-2)
                                                	{
                                                		doorv.addElement(new int[]{X-1,Y});
                                                		t--;
                                                	}else
                                                	{
                                                		doorv.addElement(new int[]{X+1,Y});
                                                		t++;
                                                	}
                                                	// TestForDoor gathers the door cells joined to the
                                                	// first through shared edges; a door two cells tall
                                                	// beside the player yields both cells, and each is
                                                	// cleared and logged in levelStatus for saving.
                                                	TestForDoor(t,Y,-1,-1,doorv);
                                                	for(int a=0;a<doorv.size();a++)
                                                	{
                                                		int[] coord=(int[])doorv.elementAt(a);
                                                		map[UserScreen][coord[1]][coord[0]]=0;
                                                		levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)coord[1],(byte)coord[0]});
                                                	}
                                                	// The return skips the rest of this update, and the
                                                	// key is used up only when a door opened.
                                                	vibrate(50,500);
                                                	DrawBackGround();
                                                        CarryingKey=false;
                                                        return;
                                                }
                                        }
                                }
                        }
                        //The user has pressed fire. Start a punch.
			else if(KeyPressed==4)
			{
				if(Hitting==0)
				{
					// A punch lasts three physics ticks and damages at most one monster, because
					// the first hit clears DamagingHit.
					Hitting=3;
					DamagingHit=true;
				}
			}
                        //The user wants to go right.
                        else if(KeyPressed==1)
                        {
                                // Steps are 4 pixels, a divisor of the 12-pixel cell, so the
                                // player can land exactly on grid alignment, which the door, climb
                                // and gravity checks use.
                                UserX+=4;
                                //Don't forget to rotate that fist - it's their main weapon.
                                UserDirection=1;
                                if(UserFrame==2)
                                        UserFrame=3;
                                else
                                        UserFrame=2;
                                //Undo the move if it runs into a wall.
                                if(TestTR(UserX,UserY)<0 || TestBR(UserX,UserY)<0 || TestMR(UserX,UserY)<0)
                                        UserX-=4;
                        }
                        //The user wants to go left.
                        else if(KeyPressed==3)
                        {
                                UserX-=4;
                                //Let's have some real animation.
                                UserDirection=0;
                                if(UserFrame==0)
                                        UserFrame=1;
                                else
                                        UserFrame=0;
                                //Undo the move if it runs into a wall.
                                if(TestTL(UserX,UserY)<0 || TestBL(UserX,UserY)<0 || TestML(UserX,UserY)<0)
                                        UserX+=4;
                        }
					   //Up: climb a ladder, or jump
					   else if(KeyPressed==0)
					   {
						   // Up on any ladder cell climbs; elsewhere it starts a jump.
						   if(TestTL(UserX,UserY)==2 || TestTR(UserX,UserY)==2 || TestBL(UserX,UserY)==2 || TestBR(UserX,UserY)==2)
						   {
							   Falling=0;
							   Jumping=0;
							   // At the top of a ladder the head cell is empty, so climbing stops
							   // instead of rising into open air; a player straddling two columns
							   // needs both head cells empty. Above the screen top the climb
							   // continues toward the screen above.
							   if(UserX%12==0)
							   {
								   if(TestTL(UserX,UserY)==0 && UserY>=0)
									   return;
							   }else
							   {
								   if(TestTL(UserX,UserY)==0 && TestTR(UserX,UserY)==0 && UserY>=0)
									   return;
							   }
							   UserY-=4;
							   if(TestTL(UserX,UserY)<0 || TestTR(UserX,UserY)<0 || TestBL(UserX,UserY)<0 || TestBR(UserX,UserY)<0)
								   UserY+=4;
							   if(UserFrame==6)
								   UserFrame=7;
							   else
								   UserFrame=6;
							   // Jumps and falls move by amounts that are not multiples of 4, so
							   // LockToGrid trims UserY to one and the 4-pixel climbing steps
							   // still meet cell boundaries.
							   LockToGrid();
						   }else
						   {
							// A jump starts only from rest and after the first key press, and
							// clearing KeyPressed makes a held Up jump once. Jumping 8 rises
							// 8+7+...+1 = 36 pixels over eight ticks before falling.
							if(Falling==0 && Jumping==0 && FirstMove==true)
							{
								KeyPressed=-1;
								Jumping=8;
							}
						}
					}
					//Down: climb down a ladder
					else if(KeyPressed==2)
					{
						// Down also works when the ladder is in the row under the feet, so the
						// player can climb down from standing on its top.
						if(TestTL(UserX,UserY)==2 || TestTR(UserX,UserY)==2 || TestBL(UserX,UserY)==2 || TestBR(UserX,UserY)==2
                                || TestBBR(UserX,UserY)==2 || TestBBL(UserX,UserY)==2)
						{
							Falling=0;
							Jumping=0;
							UserY+=4;
							if(TestTL(UserX,UserY)<0 || TestTR(UserX,UserY)<0 || TestBL(UserX,UserY)<0 || TestBR(UserX,UserY)<0)
								UserY-=4;
							if(UserFrame==6)
								UserFrame=7;
							else
								UserFrame=6;
							LockToGrid();
						}
					}
                }
                //The user physics update routine.
                else if(type==3)
				{
					//First check if we're to update our hit sequence
					if(Hitting!=0)
					{
						// Hitting counts 3, 2, 1; at 0 the standing frame for the current facing
						// returns, 0 for left and 2 for right.
						Hitting--;
						if(Hitting==0)
						{
							if(UserDirection==0)
								UserFrame=0;
							else
								UserFrame=2;
						}
					}
					//Carry on with a jump if one is ongoing.
					if(Jumping>0)
					{
						// A head bump snaps UserY down to the next cell boundary and ends the jump
						// without setting Falling, and the idle check starts the fall on the next
						// tick. For example, UserY 40 minus 8 gives 32, and a solid head cell
						// moves it to 32+(12-8)=36.
						UserY-=Jumping;
						int dx=UserX%12;
						int dy=UserY%12;
						if(dx==0)
						{
							if(TestTL(UserX,UserY)<0)
							{
								UserY+=12-dy;
								Jumping=0;
								return;
							}
						}else if(TestTL(UserX,UserY)<0 || TestTR(UserX,UserY)<0)
						{
							UserY+=12-dy;
							Jumping=0;
							return;
						}
						Jumping--;
						//make sure from here on we're falling after this jump
						if(Jumping==0)
							Falling=1;
						if(KeyPressed==0)
							KeyPressed=-1;
					}
					//Falling speeds up until it reaches 8.
					else if(Falling>0)
					{
						// Falling grows by one pixel per tick up to 8. On landing, UserY -= dy
						// rests the feet on the solid cell: UserY 41 with dy 5 becomes 36, so the
						// body ends at 59, just above row 5.
						UserY+=Falling;
						int dx=UserX%12;
						int dy=UserY%12;
						if(dx==0)
						{
							if(TestBL(UserX,UserY)<0)
							{
								Falling=0;
								UserY-=dy;
								return;
							}
						}else if(TestBL(UserX,UserY)<0 || TestBR(UserX,UserY)<0)
						{
							Falling=0;
							UserY-=dy;
							return;
						}
						Falling++;
						if(Falling>8)
							Falling=8;
					}
					else if(BeenHit!=0)
					{
						// Knock-back moves the player by BeenHit pixels and shrinks it toward zero
						// each tick, 28 pixels in all from 7. A wall snaps UserX to the cell edge
						// it entered; moving left from 34 to 27 into a solid column adds 9 and
						// gives 36.
						UserX+=BeenHit;
						int dx=UserX%12;
						if(BeenHit<0)
						{
							if((TestTL(UserX,UserY)<0) || (TestBL(UserX,UserY)<0) || (TestML(UserX,UserY)<0))
								UserX+=12-dx;
							BeenHit++;
						}else
						{
							if((TestTR(UserX,UserY)<0) || (TestBR(UserX,UserY)<0) || (TestMR(UserX,UserY)<0))
								UserX-=dx;
							BeenHit--;
						}
					}
					//This first bit here ensures the guy is gravity safe. ;-)
					else if(UserX%12==0)
					{
						if(TestBL(UserX,UserY)>-1 && TestTL(UserX,UserY)!=2)
						{
							if(TestBBL(UserX,UserY)>-1 && TestBBL(UserX,UserY)!=2)
							Falling=1;
						}
					}
					else
					{
						if((TestBL(UserX,UserY)>-1) && (TestBR(UserX,UserY)>-1))
						{
							if(TestTL(UserX,UserY)!=2 && TestTR(UserX,UserY)!=2)
							{
							if(TestBBL(UserX,UserY)>-1 && TestBBR(UserX,UserY)>-1)
								Falling=1;
							}
						}
					}
                }
                //Userscreen update routine.
                else if(type==4)
                {
                        //The user has gone off the bottom.
                        if(UserY>81)
                        {
                        	// UserY above 81 means the body has mostly left the 84-pixel buffer.
                        	// movedirections holds the next screen as up, down, left, right, and
                        	// each exit sets the respawn point to the entry position.
                        	UserY=0;
				UserScreen=movedirections[UserScreen][1];
				DrawBackGround();
				SetupMonsters();
					   PrevUX=UserX;
					   PrevUY=UserY;
                        }
                        //The user has gone off the top.
                        else if(UserY<-16)
                        {
                        	UserY=6*12;
				UserScreen=movedirections[UserScreen][0];
				DrawBackGround();
				SetupMonsters();
					   PrevUX=UserX;
					   PrevUY=UserY;
                        }
                        //The user has gone off the left edge.
                        else if(UserX<-10)
                        {
                        	UserX=116;
		// A player still being knocked back is nudged on entry by modifyForBeingHit.
		modifyForBeingHit(0);
				UserScreen=movedirections[UserScreen][2];
				DrawBackGround();
				SetupMonsters();
					   PrevUX=UserX;
					   PrevUY=UserY;
                        }
                        //The user has gone off the right edge.
                        else if(UserX>118)
                        {
                                UserX=-8;
					   modifyForBeingHit(1);
                                UserScreen=movedirections[UserScreen][3];
                                DrawBackGround();
                                SetupMonsters();
					   PrevUX=UserX;
					   PrevUY=UserY;
                        }
                }
					//The monster movement routine.
					else if(type==5)
					{
						for(int a=0;a<ActiveMonsters.size();a++)
						{
							byte[] b=(byte[])ActiveMonsters.elementAt(a);
							boolean ApplyAlternate=false;
							// b[5] is health. At 0 or below the monster is dying: it counts down
							// one per tick and is removed with the scream sound once past -7, nine
							// ticks after reaching 0. Dying monsters of kind 1 drop 12 pixels per
							// tick.
							if(b[5]<=0)
							{
								if(b[5]<-7)
								{
									playSound(Sounds[2]);
									ActiveMonsters.removeElementAt(a);
									// a-- keeps the loop on the element that shifted into this
									// slot.
									a--;
								}
								else
								{
									b[5]--;
									if(b[0]!=0)
										b[2]+=12;
								}
							}else
							{
								ApplyAlternate=true;
								// Kind 0 walks b[6] pixels per tick and turns at walls or where
								// the cell under its feet is empty (value 0). Cells outside the
								// grid also read as 0, so walkers turn at the screen sides.
								if(b[0]==0)
								{
									//walk
									if(b[3]==0)
									{
										b[1]-=b[6];
										if(TestTL(b[1],b[2])<0 || TestBL(b[1],b[2])<0 || TestBBL(b[1],b[2])==0)
										{
											b[1]+=b[6];
											b[3]=1;
										}
									}else
									{
										b[1]+=b[6];
										if(TestTR(b[1],b[2])<0 || TestBR(b[1],b[2])<0 || TestBBR(b[1],b[2])==0)
										{
											b[1]-=b[6];
											b[3]=0;
										}
									}
								}else if(b[0]==1)
								{
									//Run
									if(b[3]==0)
									{
										b[1]-=b[6];
										if(TestTL(b[1],b[2])<0 || b[1]<0)
										{
											b[1]+=b[6];
											b[3]=1;
										}
									}else
									{
										b[1]+=b[6];
										if(TestTR(b[1],b[2])<0 || b[1]>118)
										{
											b[1]-=b[6];
											b[3]=0;
										}
									}
								}
							}
							// b[4] toggles on each tick a living monster moves, giving two
							// animation frames.
							if(ApplyAlternate)
							{
								if(b[4]==0)
								b[4]=1;
								else
								b[4]=0;
							}
						}
					}
					//The monster update routine.
					else if(type==6)
					{
						for(int a=0;a<ActiveMonsters.size();a++)
						{
							byte[] b=(byte[])ActiveMonsters.elementAt(a);
							// During a punch that can still damage, each living monster is tested
							// for being struck; otherwise, and for monsters the punch misses,
							// TestMonster checks whether it touches the player.
							if(Hitting!=0)
							{
								if(DamagingHit)
								{
									if(UserDirection==0)
									{
										if(b[5]>0)
										{
											if(b[0]==1)
											{
												// Facing left, xd is the gap from the monster's
												// right edge to the player's left edge, and a hit
												// needs 0 < xd < 6. For example, UserX 40 with
												// monster x 24 gives xd 4, a hit, while monster x 30
												// gives -2, a miss.
												int xd=(UserX-(b[1]+12));
												int yd=UserY-b[2];
												if((xd<6) && ((yd>=0 && yd<16) || (yd<0 && yd>-12)) && xd>0)
												{
													b[5]--;
													DamagingHit=false;
												}else
												{
													TestMonster(b);
												}
											}else
											{
												int xd=(UserX-(b[1]+12));
												int yd=Math.abs(UserY-b[2]);
												if((xd<6) && (yd<16) && xd>0)
												{
													b[5]--;
													DamagingHit=false;
													// A struck walker also turns around.
													if(b[3]==0)
														b[3]=1;
													else
														b[3]=0;
												}else
												{
													TestMonster(b);
												}
											}
										}
									}else
									{
										// Facing right, the monster's left edge must be 1 to 17
										// pixels right of the player's left edge.
										int xd=b[1]-UserX;
										int yd=Math.abs(UserY-b[2]);
										if(b[5]>0)
										{
											if((xd<18) && ((yd>=0 && yd<12) || (yd<0 && yd>-16)) && xd>0)
											{
												b[5]--;
												DamagingHit=false;
											}else
											{
												TestMonster(b);
											}
										}
									}
								}else{if(b[5]>0)TestMonster(b);}
							}else{if(b[5]>0)TestMonster(b);}
						}
					}
                //The collision manager.
                else if(type==7)
                {
                        //Aligned to the grid
			if(UserX%12==0)
			{
				// Only one effect applies per tick because of the else-if chain, checked in this
				// order: hazard under the feet, value 4, value 5, value 7 at the head, value 8 at
				// the head. An aligned player tests only its single column.
				if(TestBBL(UserX,UserY)==-3)
				{
					ReduceUserHealth();
				}else if(TestBL(UserX,UserY)==4)
				{
					score+=10;
					ScoreString=ExtendString(""+score,4);
					int X=UserX/12;
					// (UserY+23)/12 is the feet row that TestBL tested; for example, UserY 36
					// gives row 4.
					int Y=(UserY+23)/12;
					map[UserScreen][Y][X]=0;
					levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
                                        playSound(Sounds[1]);
					DrawBackGround();
				}else if(TestBL(UserX,UserY)==5)
				{
					// A second key is left in place while one is carried.
					if(CarryingKey==false)
					{
						int X=(UserX)/12;
						int Y=(UserY+23)/12;
						map[UserScreen][Y][X]=0;
						levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
                                                playSound(Sounds[1]);
						DrawBackGround();
						CarryingKey=true;
					}
				}else if(TestTL(UserX,UserY)==7)
				{
					// The value 7 cell is not cleared, so health rises by one per tick while
					// touching it, up to 5.
					UserHealth++;
					if(UserHealth>5)
						UserHealth=5;
				}else if(TestTL(UserX,UserY)==8)
				{
					// The exit ends play: the level arrays are dropped to free memory, the
					// remaining TimeBonus is added, and GameOver 2 makes the thread switch to the
					// end sequence after this tick, so nothing may read the map after this.
					map=null;
					backimages=null;
					frontimages=null;
					movedirections=null;
					monsterdata=null;
					System.gc();
					GameOver=2;
					score+=TimeBonus;
					return;
				}
			}else
			{
				if(TestBBL(UserX,UserY)==-3 || TestBBR(UserX,UserY)==-3)
				{
					ReduceUserHealth();
				}else if(TestBL(UserX,UserY)==4)
				{
					score+=10;
					ScoreString=ExtendString(""+score,4);
					int X=UserX/12;
					int Y=(UserY+23)/12;
					map[UserScreen][Y][X]=0;
					levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
                                        playSound(Sounds[1]);
					DrawBackGround();
				}else if(TestBR(UserX,UserY)==4)
				{
					score+=10;
					ScoreString=ExtendString(""+score,4);
					// (UserX+11)/12 is the right-hand column, matching TestBR.
					int X=(UserX+11)/12;
					int Y=(UserY+23)/12;
					map[UserScreen][Y][X]=0;
					levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
					playSound(Sounds[1]);
					DrawBackGround();
				}else if(TestBL(UserX,UserY)==5)
				{
					if(CarryingKey==false)
					{
					int X=(UserX)/12;
					int Y=(UserY+23)/12;
					map[UserScreen][Y][X]=0;
					levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
					playSound(Sounds[1]);
					DrawBackGround();
					CarryingKey=true;
					}
				}else if(TestBR(UserX,UserY)==5)
				{
					if(CarryingKey==false)
					{
					int X=(UserX+11)/12;
					int Y=(UserY+23)/12;
					map[UserScreen][Y][X]=0;
					levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)Y,(byte)X});
					playSound(Sounds[1]);
					DrawBackGround();
					CarryingKey=true;
					}
				}else if((TestTL(UserX,UserY)==7) || (TestTR(UserX,UserY)==7))
				{
					UserHealth++;
					if(UserHealth>5)
						UserHealth=5;
				}else if(TestTL(UserX,UserY)==8 || TestTR(UserX,UserY)==8)
				{
					map=null;
					backimages=null;
					frontimages=null;
					movedirections=null;
					monsterdata=null;
					System.gc();
					GameOver=2;
					score+=TimeBonus;
					return;
				}
			}
		}
		//The game has ended.
		else if(type==101)
		{
			// Hands control back to the listener once the ending or game-over sequence is done.
			commandListener.commandAction(BSCanvas.GAME_ENDED,this);
		}
		else if(type==102)
		{
			// Called in state 3 only, this moves to state 4 and replaces the thread so the new one
			// shows the score screen.
			GameOver++;
			GameThread.DieNow=true;
			GameThread=new EnvironmentThread(this);
		}
	}

	/**
	 * Shifts the entry position by HSOffset when a screen change happens mid knock-back; |BeenHit|
	 * is at most 7, within the 8-entry rows. For example, BeenHit -3 on a left exit adds
	 * HSOffset[0][3]=2, giving UserX 118.
	 */
	private void modifyForBeingHit(int dir)
	{
		if(BeenHit!=0)
			UserX+=HSOffset[dir][Math.abs(BeenHit)];
	}

	   /**
	    * Contact test for a living monster not struck this tick. A touch knocks the player away
	    * from the monster's side, cancels input and vertical motion, and costs both the monster
	    * and the player one health. Kind 0 uses a 12x24 overlap box; kind 1 accepts the player
	    * from 23 pixels above it to 11 below.
	    */
	   private void TestMonster(byte[] b)
	   {
	          if(b[0]==0)
	         {
	         	int xd=Math.abs(UserX-b[1]);
	         	int yd=Math.abs(UserY-b[2]);
	         	if((xd<12) && (yd<24))
	         	{
		    if(UserX<b[1])
			BeenHit=-7;
		else
			BeenHit=7;
			        KeyPressed=-1;
	            Jumping=0;
	            Falling=0;
	            b[5]--;
	            ReduceUserHealth();
	            }
	        }else if(b[0]==1)
	        {
	         	int xd=Math.abs(UserX-b[1]);
	         	int yd=UserY-b[2];
	         	if((xd<12) && ((yd>0 && yd<12) || (yd<=0 && yd>-24)))
	         	{
		    if(UserX<b[1])
			BeenHit=-7;
		else
			BeenHit=7;
			        KeyPressed=-1;
	            Jumping=0;
	            Falling=0;
	            b[5]--;
	            ReduceUserHealth();
	            }
	        }
	   }

	/**
	 * Depth-first search over door cells (value -2): each edge neighbour of (x,y) other than the
	 * cell it came from is collected and searched from in turn, and its results are appended to
	 * doorv.
	 */
	private void TestForDoor(int x,int y,int LastX,int LastY,Vector doorv)
	{
		Vector doorL=new Vector();
		for(int a=0;a<4;a++)
		{
			int x2=x+ScanDoor[a][0];
			int y2=y+ScanDoor[a][1];
			if((x2!=LastX || y2!=LastY) && (TestGrid(x2,y2)==-2))
			doorL.addElement(new int[]{x2,y2});
		}
		for(int a=0;a<doorL.size();a++)
		{
			int[] i=(int[])doorL.elementAt(a);
			Vector doorV=new Vector();
			doorV.addElement(i);
			TestForDoor(i[0],i[1],x,y,doorV);
			for(int b=0;b<doorV.size();b++)
				doorv.addElement(doorV.elementAt(b));
		}
	}

	private void ReduceUserHealth()
	{
		if(Invulnerable)
			return;
		// Losing all health costs a life; the last life ends play through GameOver 1, and a new
		// thread shows the message.
		UserHealth--;
		if(UserHealth==0)
		{
			Lives--;
			if(Lives==0)
			{
				vibrate(50,500);
				GameThread.DieNow=true;
				GameOver=1;
				GameThread=new EnvironmentThread(this);
			}else
			{
				// Respawn at the current screen's entry point with full health; monsters are
				// reset, and FirstMove false holds the new thread until a key is pressed.
				UserX=PrevUX;
				UserY=PrevUY;
				UserHealth=5;
				DamagingHit=false;
				BeenHit=0;
				DrawBackGround();
				SetupMonsters();
				FirstMove=false;
				// The running thread marks itself to die, finishes the remaining steps of this
				// tick and exits at the top of its loop while the new thread takes over.
				GameThread.DieNow=true;
				GameThread=new EnvironmentThread(this);
			}
		}
	}

	/**
	 * Removes UserY's remainder mod 4; Java's % keeps the sign, so 41 becomes 40 and -6 becomes
	 * -4.
	 */
	private void LockToGrid()
	{
		if((UserY%4)!=0)
		{
			int dy=UserY%4;
			UserY=UserY-dy;
		}
	}


	/**
	 * Looks up a cell on the current screen by column and row; anything outside the 10x7 grid
	 * reads as 0, open space, so edges never block.
	 */
	private int TestGrid(int X,int Y)
	{
		if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

	/**
	 * The Test helpers map a 12x24 body at pixel (X,Y) to one cell. L uses column X/12 and R
	 * column (X+11)/12; T uses row Y/12, M row (Y+11)/12, B row (Y+23)/12 and BB row (Y+24)/12,
	 * just under the feet. For example, X 30 and Y 36 give L column 2, R column 3, B row 4 and BB
	 * row 5. Division truncates toward zero, so X from -11 to -1 still gives column 0.
	 */
	private int TestBBL(int X,int Y)
	{
		X=(X)/12; Y=(Y+24)/12;
		if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

	private int TestBBR(int X,int Y)
	{
		X=(X+11)/12; Y=(Y+24)/12;
		if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

        private int TestTL(int X,int Y)
        {
                X=(X)/12; Y=(Y)/12;
                if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
        }

        private int TestTR(int X,int Y)
        {
                X=(X+11)/12; Y=(Y)/12;
                if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
        }

        private int TestBL(int X,int Y)
        {
                X=(X)/12; Y=(Y+23)/12;
                if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

        private int TestBR(int X,int Y)
        {
                X=(X+11)/12; Y=(Y+23)/12;
                if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

	private int TestML(int X,int Y)
	{
		X=(X)/12; Y=(Y+11)/12;
		if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

	private int TestMR(int X,int Y)
	{
		X=(X+11)/12; Y=(Y+11)/12;
		if(X>-1 && X<10 && Y>-1 && Y<7)
                        return map[UserScreen][Y][X];
                return 0;
	}

	/**
	 * Rebuilds the live monsters for UserScreen from its x, y, type triples. The type, which must
	 * be 0 to 3, picks a row of temp, giving the record {kind, x, y, facing, frame 0, health,
	 * speed}; type 2 is kind 1 facing left with 1 health, moving 4 pixels per tick.
	 */
	private void SetupMonsters()
	{
		ActiveMonsters.removeAllElements();
		byte[][] temp=new byte[][]
		{
			{0,0,2,2},{0,1,2,2},{1,0,1,4},{1,1,1,4}
		};
		for(int a=0;a<monsterdata[UserScreen].length/3;a++)
		{
			byte type=monsterdata[UserScreen][a*3+2];
			ActiveMonsters.addElement(new byte[]{temp[type][0],monsterdata[UserScreen][a*3+0],monsterdata[UserScreen][a*3+1],temp[type][1],0,temp[type][2],temp[type][3]});
		}
	}

	/**
	 * Redraws the static part of the screen into the backbuffer: a white fill, the back images,
	 * then overlays for cells 3 to 6 (statictileset[value-3]), -3 (index 3) and -2 (index 0). It
	 * is called after any cell change or screen switch, while paint draws the sprites and front
	 * images each frame.
	 */
	private void DrawBackGround()
	{
		backsurface.setColor(0xFFFFFF);
		backsurface.fillRect(0,0,backbuffer.getWidth(),backbuffer.getHeight());
		for(int a=0;a<backimages[UserScreen].length/3;a++)
			backsurface.drawImage(tileset[backimages[UserScreen][a*3]],backimages[UserScreen][a*3+1],backimages[UserScreen][a*3+2],Graphics.TOP|Graphics.LEFT);
		for(int y=0;y<7;y++)
			for(int x=0;x<10;x++)
				 if(map[UserScreen][y][x]>2 && map[UserScreen][y][x]<7)
					backsurface.drawImage(statictileset[map[UserScreen][y][x]-3],x*12,y*12,Graphics.TOP|Graphics.LEFT);
				else if(map[UserScreen][y][x]==-3)
					backsurface.drawImage(statictileset[3],x*12,y*12,Graphics.TOP|Graphics.LEFT);
				else if(map[UserScreen][y][x]==-2)
					backsurface.drawImage(statictileset[0],x*12,y*12,Graphics.TOP|Graphics.LEFT);
	}

	public void paint(Graphics g)
	{
    		// Until the first key press, the canvas is cleared to black under whatever follows.
    		if(!FirstMove)
    		{
    			g.setColor(0);
    			g.fillRect(0,0,getWidth(),getHeight());
    		}
		// The end states draw only the end image and their text layer, then return.
		if(GameOver==2 || GameOver==3 || GameOver==4)
		{
		    g.drawImage(endScreen,HalfWidth,HalfHeight,Graphics.HCENTER|Graphics.VCENTER);
		    g.setClip(0,0,getWidth(),getHeight());
		  	  if(ScrollText>=0 && GameOver==2)
		  	  {
				  g.setFont(getFont(super.langA[1]));
		  	  	g.setColor(0xFFFFFF);
		  	  	g.fillRect(0,0,getWidth(),g.getFont().getHeight()+1);
		  	  	g.setColor(0);
		  	  	// Shows TextDisplayLength characters from ScrollText, cut at the text's end, and
		  	  	// the thread advances ScrollText once per TextSleepTimer.
		  	  	int ld=ScrollText+TextDisplayLength;
		  	  	if(ld>=super.langT[1].length())
		  	  		ld=super.langT[1].length();
		  	  	g.drawString(super.langT[1].substring(ScrollText,ld),0,1,Graphics.LEFT|Graphics.TOP);
		  	}
			  else if(GameOver==3)
			  {
			  	g.setColor(0xFFFFFF);
				g.fillRect(0,0,getWidth(),g.getFont().getHeight()+1);
				g.setColor(0);
					g.setFont(getFont(super.langA[3]));
			  	g.drawString(super.langT[3],1,1,Graphics.LEFT|Graphics.TOP);
			  }else if(GameOver==4)
			  {
			  	g.setColor(0);
			  	g.fillRect(0,0,getWidth(),getHeight());
			  	g.setColor(0xFFFFFF);
			  	g.setFont(getFont(super.langA[4]));
			  	g.drawString(super.langT[4],HalfWidth,5,Graphics.TOP|Graphics.HCENTER);
			  	g.drawString(""+TimeBonus,HalfWidth,20,Graphics.TOP|Graphics.HCENTER);
					g.setFont(getFont(super.langA[5]));
			  	g.drawString(super.langT[5],HalfWidth,40,Graphics.TOP|Graphics.HCENTER);
			  	g.drawString(""+score,HalfWidth,55,Graphics.TOP|Graphics.HCENTER);
			  }
			  return;
		}
		// The draw order is backbuffer, player, monsters, front images, then status bar, so front
		// images cover sprites. Player frames 0 and 1 walk left, 2 and 3 walk right, and 6 and 7
		// climb.
		g.drawImage(backbuffer,OffsetX,OffsetY,Graphics.LEFT|Graphics.TOP);
		g.setClip(OffsetX,OffsetY,backbuffer.getWidth(),backbuffer.getHeight());
		if(Hitting!=0)
		{
			// Hitting 3 and 2 use the first punch frame and 1 uses the second; left-facing punches
			// are drawn 5 pixels further left.
			int dt=0;
			if(Hitting<2)
				dt=1;
			if(UserDirection==0)
				g.drawImage(Player[8+dt],UserX+OffsetX-5,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
			else
				g.drawImage(Player[10+dt],UserX+OffsetX,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
		}else
			g.drawImage(Player[UserFrame],UserX+OffsetX,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
		// Dying walkers use frames 4 to 6 as b[5] falls: -1 and -2 give 4, -3 to -5 give 5, and -6
		// to -8 give 6, while exactly 0 still draws a living frame. Living walkers use
		// b[4]+b[3]*2, so frames 0 and 1 face left and 2 and 3 face right.
		for(int a=0;a<ActiveMonsters.size();a++)
		{
			byte[] b=(byte[])ActiveMonsters.elementAt(a);
			if(b[5]<0)
			{
				if(b[0]==0)
				{
					g.drawImage(MonsterGraphics[b[0]][(b[5]/-3)+4],b[1]+OffsetX,b[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
				}else
					g.drawImage(MonsterGraphics[1][0],b[1]+OffsetX,b[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
			}else
			{
				if(b[0]==0)
				{
					//b[3] is 1 or 0, to make stacks of 2. b[4] is either 1 or 0
					g.drawImage(MonsterGraphics[0][b[4]+(b[3]*2)],b[1]+OffsetX,b[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
				}else
					g.drawImage(MonsterGraphics[1][b[4]],b[1]+OffsetX,b[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
			}
		}
		for(int a=0;a<frontimages[UserScreen].length/3;a++)
			g.drawImage(tileset[frontimages[UserScreen][a*3]],frontimages[UserScreen][a*3+1]+OffsetX,frontimages[UserScreen][a*3+2]+OffsetY,Graphics.LEFT|Graphics.TOP);
		//Do our vital stats into the lower area
	    g.setColor(0);
	    g.setClip(0,0,getWidth(),getHeight());
	    // The status bar is a fixed strip at y 120 to 127, drawn after the clip is reset to the
	    // whole canvas.
	    g.fillRect(0,120,128,8);
		for(int b=0;b<ScoreString.length();b++)
			g.drawImage(Numbers[ScoreString.charAt(b)-48],b*5+StatusBarOffset,120,Graphics.LEFT|Graphics.TOP);
		// UserHealth, 0 to 5, picks the bar colour and the number of 3x6 pips.
		g.setColor(HealthColours[UserHealth]);
		for(int a=0;a<UserHealth;a++)
			g.fillRect(20+(a*4)+StatusBarOffset,121,3,6);
		g.drawImage(heart,40+StatusBarOffset,120,Graphics.LEFT|Graphics.TOP);
		// Lives is drawn as one digit, so it must stay between 0 and 9.
		g.drawImage(Numbers[Lives],48+StatusBarOffset,120,Graphics.LEFT|Graphics.TOP);
		g.drawImage(Options,OptionsLocation,120,Graphics.LEFT|Graphics.TOP);
		if(CarryingKey)
			g.drawImage(KeyGraphic,53+StatusBarOffset,120,Graphics.LEFT|Graphics.TOP);
		if(GameOver==1)
		{
			g.setFont(getFont(super.langA[2]));
			drawText(g,super.langT[2],getWidth()/2,getHeight()/2);
		}
		if(paused)
		{
			g.setFont(getFont(super.langA[0]));
			drawText(g,super.langT[0],getWidth()/2,getHeight()/2);
		}
	}

	/**
	 * Draws text centred on x with its top at y, over a filled box one pixel wider and taller than
	 * the text.
	 */
	public void drawText(Graphics g,String text,int x,int y)
	{
		Font f=g.getFont();
		int w=f.stringWidth(text);
		int h=f.getHeight();
		g.setColor(0xFFCC33);
		g.fillRect(x - (w / 2) - 1, y - 2, w + 1, h + 1);
		g.setColor(0);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Left-pads with zeros up to length, and longer strings come back unchanged; for example, 35
	 * becomes 0035 and 12345 keeps five digits.
	 */
	private String ExtendString(String s,int length)
	{
		while (s.length()<length)
			s="0"+s;
		return s;
	}

	/**
	 * One-shot worker: each instance starts itself when built and picks what to run from
	 * owner.GameOver at that moment, so a change of state always comes with a new thread. DieNow
	 * only asks the play loop to stop and is checked once per tick.
	 */
	private static class EnvironmentThread extends Thread
       	{
       		public boolean DieNow;
		private final GoldenWarrior3Canvas owner;

                public EnvironmentThread(GoldenWarrior3Canvas passedin)
                {
			owner=passedin;
                        DieNow=false;
                        start();
                }
                public void run(){
					int sleeper=100;
					// Busy-waits until a key press sets FirstMove, which is volatile so the change
					// is seen.
					while(!owner.FirstMove){}
					if(owner.GameOver==1)
					{
					    owner.UnifiedMethod(-1,null);
					    // From GameOver 1 this loop runs once: the message stays up for six
					    // seconds, then the listener is told the game ended.
					    while(owner.GameOver>0)
					    {
							try
					    	{
					    		Thread.sleep(6000);
					    	}catch(Exception e){}
					    	owner.GameOver--;
					    }
					    DieNow=true;
						owner.UnifiedMethod(101,null);
						return;
						}else if(owner.GameOver==2)
						{
                                                // Plays the level-end sound and advances the
                                                // scroller one character per TextSleepTimer until
                                                // the padded text has scrolled out, then moves to
                                                // state 3 to wait for a key.
                                                owner.playSound(owner.Sounds[0]);
							owner.ScrollText=0;
							while(owner.ScrollText<owner.langT[1].length())
							{
								try
								{
									owner.UnifiedMethod(-1,null);
									Thread.sleep(owner.TextSleepTimer);
								}catch(Exception e){}
								owner.ScrollText++;
							}
							DieNow=true;
							owner.GameOver++;
                                                        owner.UnifiedMethod(-1,null);
							return;
						}else if(owner.GameOver==4)
						{
							try
							{	owner.UnifiedMethod(-1,null);
								Thread.sleep(5000);
							}catch(Exception e){}
							owner.UnifiedMethod(101,null);
							DieNow=true;
							return;
						}
					while(true)
					{
						// Pausing ends this thread at the top of the loop.
						if(owner.paused)
							DieNow=true;
                        if(DieNow==true)
                                return;
						// One tick runs input, player physics, screen change, monster movement,
						// monster combat and pickups, in that order. The screen change comes
						// before the monster steps so they act on the screen the player now
						// occupies.
						owner.UnifiedMethod(2,null);
						owner.UnifiedMethod(3,null);
                        			owner.UnifiedMethod(4,null);
                        			owner.UnifiedMethod(5,null);
                        			owner.UnifiedMethod(6,null);
                        			owner.UnifiedMethod(7,null);
                                        // Reaching the exit loads and shows the end image, then
                                        // after ten seconds starts the thread that scrolls the
                                        // text. A key press in the wait starts that thread sooner
                                        // through UnifiedMethod(10), and DieNow is set first so
                                        // that call works.
                                        if(owner.GameOver==2)
                                        {
                                        	try
						{
							owner.endScreen=Image.createImage("/end.png");
							owner.UnifiedMethod(-1,null);
							DieNow=true;
							Thread.sleep(10000);
							owner.UnifiedMethod(10,null);
						}catch(Exception e){}
						return;
                                        }
                                        // TimeBonus falls by one per tick down to 0, at most ten
                                        // per second with the 100 ms sleep.
                                        if(owner.TimeBonus>0)
                                        {
                                                owner.TimeBonus--;
                                        }
                                        owner.UnifiedMethod(-1,null);
					try
					{
						Thread.sleep(sleeper);
					}catch(Exception e){}
				}
            }
       }
}
