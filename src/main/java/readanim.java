/*
 * Plays an interactive animation described by the encoded PARAMS applet parameter. paint has
 * parseParams build the resource, sprite, node-state and transition tables, shows an image-loading
 * bar, then renders each frame into one of two offscreen buffers by calling runSequence on the
 * start sprite; its runNode recursion makes a hit-test pass and then a drawing pass that ends in
 * drawSprite. The run thread requests repaints every sleepMillis until a frame changes nothing,
 * and the mouse handlers store the latest event through setMouse. The inner ImageVerif class
 * captures decoded pixels for transparency and rotation, and is also the node type of a small
 * script language that node actions run. stop drops the tables, so the next paint parses again.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Serves as its own Runnable for the repaint thread and as its own mouse listener, which init
 * registers.
 */
public class readanim extends Applet implements Runnable, MouseListener, MouseMotionListener
{
	// 1 si le type d'objet se dessine avec la couleur spec[3]
	private int[] kindUsesColor={0,0,0,1,1,1,1,1,1,1,0,0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0};
	private boolean[] flagTable={false,true,true,false,true,false,true,false};
	int paramVersion;
	/**
	 * Milliseconds between thread-driven repaints; parameter format 3 and above reads it, and
	 * setMouse copies it back into sleepMillis to wake an animation paused at 48.
	 */
	long frameDelay=100;
	int currentSpriteId;
	boolean running=true;
	int verifCount;
	boolean errorFlag=false;
	/**
	 * Cap on the turns of one script for loop before the loop yields the error value; declaring or
	 * creating an array of n elements raises it to n+1, so a loop over that array can finish.
	 */
	int maxLoopCount=100;
	/**
	 * verifPool holds the scripts compiled while node tables are read, at the index that
	 * readSpriteTable folds into an action code; verifRefs holds script variables by number,
	 * created when a variable node is first read.
	 */
	ImageVerif[] verifPool;
	ImageVerif[] verifRefs;
	int stringCount;
	String paramString="";
	/**
	 * Number of the variable most recently read while a binary expression is evaluated, or
	 * -2000000020 when none has been; the increment and decrement operators write their new value
	 * back through it.
	 */
	int lastRefIndex;
	/**
	 * Actions for script operations 7 to 10 and, on a resolved path, 12 to 15: index 0 starts the
	 * drawing's clock (2), 1 stops it (1), 2 sets the state (31) and 3 steps the state (30).
	 */
	int[] opCodes={2,1,31,30};
	/**
	 * Shared by all instances; script operation 22 draws its random numbers from it.
	 */
	public static Random RANDOM=new Random();
	/**
	 * Result record into which action 23 evaluates a compiled script; its flow is reset to 0
	 * before each run.
	 */
	ImageVerif nullVerif=new ImageVerif(0,null,0,null);
	/**
	 * URL modes for action 22: a mode whose first character is 'r' is resolved against the
	 * document base and any other is parsed as an absolute URL; frameTarget is the target used
	 * when the text names none.
	 */
	private String absoluteMode="a";
	private String relativeMode="r";
	private String frameTarget="_self";
	/**
	 * Ring of 100 resolved script paths, written by traverseSequence and read by runAction:
	 * [0],[1] the sprite and frame reached, [2] the node slot when the last step names a
	 * non-drawing node and -1 otherwise, [3] the id stamp of that frame at resolve time, [4],[5]
	 * the sprite and frame holding the last node, [6] that last node slot.
	 */
	int[][] pathCache=new int[100][7];
	int pathCacheCount;

	static String fontNames[]=
	{
		"Dialog","SansSerif","Serif","Monospaced","Helvetica","TimesRoman","Courier","DialogInput","ZapfDingbats"
	};
	/**
	 * Present only when the sprite count is read as -1; each higher version adds one header value,
	 * in the order hudStyle, paramVersion, frameDelay.
	 */
	int formatVersion;
	/**
	 * 0 draws no hand cursor, 1 a white one, 2 one in highlightColor; 3 and 4 swap into each other
	 * each time the cursor is drawn, so the cursor alternates white and highlight from frame to
	 * frame.
	 */
	int hudStyle=1;
	ImageObserver imageObserver;
	/**
	 * When true, URL actions target the window named _window; mousePressed clears it.
	 */
	boolean openInNewWindow=false;
	/**
	 * Set in the hit pass when the mouse is over a node whose current state carries a hover
	 * action; paint then draws the hand cursor.
	 */
	boolean hitFlag;
	Font defaultFont;
	Color present01=new Color(0,64,0);
	Color present02=new Color(255,255,200);
	boolean playing=true;
	boolean dirtyFlag=false;// doit-on recalculer l'affichage ?
	boolean repaintRequested=false;// positionné à true par le Thread annexe
	/**
	 * When true, paint first copies the last finished buffer to the screen; run clears it before
	 * each timed repaint and paint sets it again, so the early copy happens only on repaints that
	 * run did not ask for.
	 */
	boolean skipBlit=true;
	boolean needsRedraw=true;// mis à true quand un rafraîchissement est demandé
	/**
	 * Read cursor and source text of readInt; parseParams swaps both for a moment to decode a font
	 * name, and stop nulls the text so the next paint parses again.
	 */
	int paramPos;
	String paramBuffer;
	/**
	 * Applet size read from getBounds when the back buffers are first made; a later resize does
	 * not change them.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * Index of the image whose name began with '#': it is drawn at x=0 while loading, the others
	 * at x=-1000, off screen, which still starts their loading.
	 */
	int preloadIndex=-1;
	/**
	 * Characters substituted by readStrings: '`' followed by an encoded index n becomes
	 * htmlEntities[n].
	 */
	char[] htmlEntities=
	{
		// caractères accentués ou réservés, codés dans les paramètres
		'à','â','é','è','ê','ë','î','ï','ô','ö',
		'ù','û','ü','ç','&','<','>','`','"','°',
		'A','B','C','D','E','F','G','H','I','J','K','L','M',
		'N','O','P','Q','R','S','T','U','V','W'
	};
	int[] polyX,polyY;
	/**
	 * A non-zero entry sends that action to frame 0 of the start sprite under the new number; for
	 * example action 3 becomes 1, stopping the main sequence's clock, and 8 becomes 5, its next
	 * state.
	 */
	int[] actionRemap={0,0,0,1,2,0,0,0,5,7,0,0,0,0,0,0,10,11,12,13,14,15,0,0,0,0,0,0,0,0};
	/**
	 * Double buffer: bufferIndex names the buffer being drawn and the other holds the last
	 * finished frame; paint swaps them after a frame it shows.
	 */
	Image[] backBuffers;
	Graphics[] backGraphics;
	int bufferIndex;
	Thread animThread;
	long sleepMillis;// délai entre deux rafraîchissements (48 = en pause)
	int[] stringIds;
	/**
	 * Strings decoded from the parameters; pointTable[i] holds the x,y offset at which a text
	 * sprite draws string i as one line.
	 */
	String[] strings;
	int[][] pointTable;
	String[] imageNames;
	int imageCount;
	Image[] images;
	boolean[] imageFlags;
	/**
	 * Decoded pixels by image id: ids below imageCount are loaded images, imageCount+sprite id
	 * holds a transparent sprite's cached render; ImageVerif fills them and renderRotated reads
	 * them.
	 */
	int[][] pixelData;
	int[][] imageSizes;
	/**
	 * Column 2 holds bit flags from the image name prefixes: 1 for ';', which makes half the
	 * pixels transparent in a checkerboard, and 2 for ':', which mirrors the image.
	 */
	int[][] imageModes;
	/**
	 * Counted by paint's progress bar; set when an image's pixels are complete, or at once for a
	 * name beginning with '?'.
	 */
	boolean[] imageLoaded;
	Color[] colors;
	int colorCount;
	int[][] fontSpecs;// fontSpec[0]=nom, fontSpec[1]=couleur, fontSpec[2]=taille, fontSpec[3]=style
	int fontCount;
	Font[] fonts;
	/**
	 * First sprite id in the records, the root that paint renders at frame 0; -1 until parsed.
	 */
	int startSprite=-1;
	int spriteCount;
	/**
	 * Per-sprite spec with the kind in [0]. Drawings (kind 11) use [2] as clock mode, [3] state
	 * count, [4] node count, [5] transition rows, [6] highest draw position, [7] frame copies
	 * allocated, [8] head of the free-copy list, [10],[11] an origin offset; other kinds use
	 * [1],[2] as width and height, then kind-specific values.
	 */
	int[][] spriteDefs;
	boolean[] spriteFlags;
	int maxSteps=1000;
	int currentFrame;
	/**
	 * stateTables[node id][state][f] holds the nine per-state values copied into node field f+1:
	 * sprite, x, y, transition row, action code, width percent, rotation, node field 8, height
	 * percent.
	 */
	short[][][] stateTables;
	int stateCount;
	int nodeCount;
	int nodeIndex;
	/**
	 * Per node id: nodeInterp turns on linear interpolation between keyframes, nodeHasAnim makes
	 * the action field run on hover and release instead of on state change, and nodeLoop brings
	 * the node to the front of its drawing when hit.
	 */
	boolean[] nodeInterp;
	boolean[] nodeHasAnim;
	boolean[] nodeLoop;
	int[] nodeCondition;// nom de la cible de dépôt acceptée (-1 = non déplaçable)
	/**
	 * Per drawing, the node id of each node slot, or -1 for an empty slot.
	 */
	short[][] nodeTargets;
	/**
	 * Per drawing, rows of {draw position, node slot} written by addTransition; a node's field 4
	 * holds its row, and position -1 keeps it out of the drawing order.
	 */
	short[][][] transitionTable;
	/**
	 * Per drawing frame copy, the drawing order rebuilt on each state change: entry p+1 holds the
	 * row of the node at position p, entry 0 the node brought to the front, -1 an empty place.
	 */
	short[][][] transitionDests;
	/**
	 * frameTable[sprite][frame copy][node] holds 28 shorts: [1]-[9] the state values, [11] the
	 * frame copy of a child drawing, [15]-[18] cached rotated render angle, slot and size, [20]
	 * drag enabled, [21] drop result or zone id, [22]-[25] drag offset and mouse position, -30999
	 * meaning not dragged. Node 0 also holds the clock: [10] state, [12] last laid-out state, [13]
	 * pending state, [14] clock stopped, [19] id stamp, [26],[27] front request.
	 */
	short[][][][] frameTable;
	/**
	 * Per drawing, the next-free link of each frame copy, -1 ending the list;
	 * spriteDefs[sprite][8] is its head.
	 */
	int[][] freeLists;
	short nextFrameId;// identifiant unique de chaque nouvelle frame de frameTable, permet d'eviter des erreurs dans le cache.
	int nextSlot;
	private AudioClip[] soundClips;
	/**
	 * readInts starts at index 1, so entry n gives n-1 values and leaves [0] for the kind; a
	 * filled rectangle (kind 4) reads width, height and colour index into [1] to [3].
	 */
	static int[] argCounts={1,4,6,4,4,4,4,4,4,4,4,12,1,1,1,1,5,12,4,4,3,5,5,5};// nbr d'arguments lus pour chaque type de sprite
	boolean loadingDone;
	int resourceCount;
	/**
	 * Scratch state of readSpriteTable: the state count of the drawing being read, the highest
	 * draw position met, and the next transition row.
	 */
	int paletteSize;
	short maxFrameRef;
	int transitionCursor;
	char[] charBuffer;
	int charBufferPos;
	int curSprite=-1;
	int curFrame;
	short[][] lastFrames;
	/**
	 * Static tables of sin and cos per tenth of a degree, times 1000, built once by init.
	 */
	static int[] sinTable,cosTable;
	/**
	 * Set by setRotation for rotatePoint: sin and cos of the angle and of the angle plus a quarter
	 * turn, times 1000.
	 */
	int sinCurrent,sinNext;
	int cosCurrent,cosNext;
	/**
	 * Output of rotatePoint, at the index the caller passes.
	 */
	int[] xPoints=new int[256];
	int[] yPoints=new int[256];
	/**
	 * Size of the last rotated render, including its 6-pixel margin.
	 */
	int renderWidth,renderHeight;
	/**
	 * Cached renders of transparent sprites, made during parsing; their pixels land in pixelData
	 * for rotation.
	 */
	Image[] spriteImages;
	Color[] spriteColors;// couleur de fond des rendus mis en cache, rendue transparente
	/**
	 * Indexed by node field 16; releaseSprite nulls an entry so the next rotated draw renders it
	 * again.
	 */
	Image[] frameImages;// cache des rendus pivotés
	short frameCount;
	/**
	 * Drop zones registered by drawSprite kind 23: both tables are keyed by zone id, one holding
	 * the last drawn rectangle and one the zone name.
	 */
	Hashtable hitRects=new Hashtable();
	Hashtable hitNames=new Hashtable();
	/**
	 * Zone ids start at 1000, so a node field 21 below that means no zone is registered for the
	 * node yet.
	 */
	int nextHitId=1000;
	/**
	 * Node being dragged, as drawing, frame copy and node slot; dragSprite is -1 when no drag is
	 * under way.
	 */
	int dragSprite=-1;
	int dragFrame=-1;
	int dragNode=-1;
	/**
	 * Node slots from the root down to the node being handled, pushed and popped by runNode;
	 * copyPath copies a prefix of it for script paths.
	 */
	int[] pathStack=new int[2000];
	int pathDepth;
	private boolean parsing;
	private boolean initialized;
	/**
	 * Set by update so paint knows the call came through repaint, where needsRedraw decides
	 * whether to render.
	 */
	boolean updatePending=false;
	int frameCounter;
	/**
	 * Set around the animation pass so a second paint arriving meanwhile leaves.
	 */
	boolean rendering;
	/**
	 * Set while paint works on a frame, so a paint arriving meanwhile returns at once.
	 */
	boolean paintBusy=false;
	/**
	 * 0 while images load normally; 1 when getImage returned null, 2 on a SecurityException, 3
	 * when retries ran out. paint shows message set kind-1.
	 */
	int loadErrorKind;
	String[][] loadErrorMessages=
	{
		{"chargement d'images impossible","veuillez contacter 'webmaster@anim.example'","","Pour ceux qui connaissent java : ","    getImage(getDocumanetBase(),nomImage)","        => retourne 'null'...","    Pourtant cette ligne fonctionne bien lors du test","    et l'image existe : "},
		{"chargement d'images impossible","veuillez contacter 'webmaster@anim.example'","","Pour ceux qui connaissent java : ","    getImage(getDocumanetBase(),nomImage)","    génère une 'securityException'","    Pourtant l'image existe : "},
		{"chargement d'images impossible","Vérifiez si l'image est bien sur votre site","vérifiez les majuscules/minuscule","le nom doit-être : "}
	};
	int pendingCount;
	String failedImageName;
	Image tempImage;
	int spareIndex;
	static Color highlightColor=new Color(255,200,150);
	/**
	 * Outline of the 26-point hand cursor; paint shifts it to the mouse into arrowPolyX and
	 * arrowPolyY each time it is drawn.
	 */
	static int[] arrowX=
	{
		4,0,0,1,3,3,3,4,6,6,6,7,9,9,9,10,11,12,12,15,17,18,18,16,15,12
	};
	static int[] arrowY=
	{
		23,15,10,9,9,12,9,8,8,11,8,7,7,11,1,0,0,1,14,11,11,12,14,14,15,23
	};
	static int[] arrowPolyX=new int[26];
	static int[] arrowPolyY=new int[26];
	/**
	 * False during the hit-test pass; the root runNode sets it on reaching its last entry, which
	 * turns the unwinding recursion into the drawing pass and lets runSequence advance clocks.
	 */
	boolean stopFlag;
	/**
	 * Replaced by each loadImage; waitForImages waits on the latest one.
	 */
	MediaTracker mediaTracker;
	String currentImageName;
	/**
	 * Name and image loaded ahead for kind 22; when the next kind 22 draw asks for that name, it
	 * becomes the current image with no new load.
	 */
	String previousImageName;
	Image currentImage;
	Image previousImage;
	Image scratchImage;
	/**
	 * Set by node flag 16; kind 22 then preloads the name with the prefix d_.
	 */
	boolean hasDisabledImages=false;
	/**
	 * Mouse state tested by the current frame. dragStartX becomes -30999 after the first primitive
	 * hit, so nodes under it are not hit too; dragOffsetX keeps the x for the cursor and drag
	 * start. pendingAction is 1 for press, 2 for move, 3 for release.
	 */
	int dragStartX,dragStartY,dragOffsetX,pendingAction=-1;
	/**
	 * Latest press or release waiting for the next frame; paint takes it and resets pendingPress
	 * to -1, so it is handled once.
	 */
	int pressX,pressY,pendingPress=-1;
	/**
	 * Latest move; paint uses it when no press waits and does not clear it, so hover is tested
	 * again each frame.
	 */
	int moveX,moveY,pendingMove=-1;
	boolean mouseDown=false;
	AudioClip clickSound;
	/**
	 * Clips started by script sound operations, in slots 0 to 31.
	 */
	private AudioClip[] audioSlots=new AudioClip[32];
	boolean stopped=false;
	/**
	 * Unit steps per eighth of a turn for renderRotated, as x and y; entries 8 and 9 repeat 0 and
	 * 1 so that index quadrant+2 stays in range.
	 */
	static int[] dxTable={1,0,0,-1,-1,0,0,1,1,0};
	static int[] dyTable={0,1,1,0,0,-1,-1,0,0,1};
	static int[] dxTable2={0,1,-1,0,0,-1,1,0,0,1};
	static int[] dyTable2={1,0,0,1,-1,0,0,-1,1,0};
	/**
	 * Eighths 2, 3, 6 and 7 swap the width and height of a rotated render.
	 */
	static int[] quadrantFlip={1,1,0,0,1,1,0,0};

/**
 * Runs once until stop clears initialized. The trig tables are static and built for the first
 * instance; the script pools and buffer arrays survive stop, so a restart reuses them.
 */
public void init()
{
	if(initialized) return;
	initialized=true;
	addMouseListener(this);
	addMouseMotionListener(this);
	sleepMillis=frameDelay;
	imageObserver=this;
	loadingDone=false;
	polyX=new int[3];
	polyY=new int[3];
	defaultFont=new Font(fontNames[1],Font.BOLD,11);
	if(sinTable==null)
	{
		// tables au dixième de degré, valeurs multipliées par 1000
		sinTable=new int[3600];
		cosTable=new int[3600];
		for(int i=0;i<3600;++i)
		{
			// The factor is pi/1800, so index i means i tenths of a degree: cosTable[0] and
			// sinTable[900] both come out as 1000.
			sinTable[i]=(int)(Math.sin(0.00174532925199432957*i)*1000.0);
			cosTable[i]=(int)(Math.cos(0.00174532925199432957*i)*1000.0);
		}
	}
	if(verifPool==null)
	{
		verifPool=new ImageVerif[5000];
		verifRefs=new ImageVerif[10000];
		backBuffers=new Image[2];
		backGraphics=new Graphics[2];
	}
}

public void start()
{
	// After stop() the parameters and images are read again, and the thread made again, at the
	// next paint; drop zones are registered again as they are drawn.
	stopped=false;
	loadingDone=false;
	hitRects.clear();
	hitNames.clear();
	playing=true;
}

/**
 * Resolves a script path of node slots into a pathCache slot. The walk starts at
 * curSprite/curFrame, or at frame 0 of the start sprite when restart is 0; each entry picks a
 * node, and a drawing node moves the walk into its frame copy. Leading 1000000 entries climb one
 * level each by re-walking a shortened pathStack from the root. Returns the slot, also left in
 * verif.value, -1 for a bad path, or -2000000020 when there is no drawing to start from.
 */
int traverseSequence(int restart,int[] seq,ImageVerif verif)
{
	if(seq==null) return(-1);
	int lastArg=-1;
	int lastSeqArg=-1;
	verif.value=-1;
	int sprite=curSprite;
	int frame=curFrame;
	int targetSprite=curSprite;
	int targetFrame=curFrame;
	if(restart==0)
	{
		sprite=startSprite;
		frame=0;
		targetSprite=startSprite;
		targetFrame=0;
	}
	// curSprite is -1 outside triggerAction, so a relative path from a script not started by a
	// node action ends here.
	if(sprite<0)
	{
		verif.value=-2000000020;
		return(-2000000020);
	}
	int length=seq.length;
	int first=1;
	int skip=0;
	for(int k=0;k<length;++k)
	{
		// Climb markers are accepted only before the first real entry; one after it rejects the
		// path.
		if((lastArg=seq[k])==1000000)
		{ // remontée d'un niveau dans la pile des sprites
			if(first==0)
			{
				return(-1);
			}
			++skip;
		} else
		{
			first=0;
			if(skip>0)
			{
				// With {1000000, 2} the parent drawing is found by walking pathStack without its
				// last two entries from the root, then node 2 of that drawing is taken.
				int up=traverseSequence(0,copyPath(skip+1),verif);
				sprite=pathCache[up][0];
				frame=pathCache[up][1];
				targetSprite=sprite;
				targetFrame=frame;
				skip=0;
			}
			// A slot outside the frame's node array rejects the path.
			if(lastArg<0||lastArg>=frameTable[sprite][frame].length)
			{
				return(-1);
			}
			lastSeqArg=lastArg;
			short[] node=frameTable[sprite][frame][lastArg];
			short next;
			// A node with no sprite rejects the path.
			if((next=node[1])<0)
			{
				return(-1);
			}
			if(spriteDefs[next][0]!=11) break;// rompre si ce n'est pas un dessin
			// Remembers the frame that holds the last entry's node, which runAction uses for the
			// drop and drag actions -28 and -29.
			if(k==length-2)
			{
				targetSprite=next;
				targetFrame=node[11];
			}
			sprite=next;
			frame=node[11];
			lastArg=-1;
		}
	}
	if(skip>0)
	{
		// The path held only climb markers, so it resolves to the ancestor itself.
		return(traverseSequence(0,copyPath(skip+1),verif));
	}
	// Oldest entries are overwritten after 100; the stamp in [3] lets runAction spot one whose
	// frame was released since.
	if(pathCacheCount>=100) pathCacheCount=0;
	pathCache[pathCacheCount][0]=sprite;
	pathCache[pathCacheCount][1]=frame;
	pathCache[pathCacheCount][2]=lastArg;
	pathCache[pathCacheCount][3]=frameTable[sprite][frame][0][19];
	pathCache[pathCacheCount][4]=targetSprite;
	pathCache[pathCacheCount][5]=targetFrame;
	pathCache[pathCacheCount][6]=lastSeqArg;
	int slot=pathCacheCount;
	++pathCacheCount;
	verif.value=slot;
	return(slot);
}
	/**
	* Appelle directement paint, sans effacer le fond.
	*/
public void update(Graphics graphics)
{
	// paint treats a call without this flag as a system paint and forces a redraw; with it, a
	// needsRedraw set by run or by the loader is needed to render.
	updatePending=true;
	paint(graphics);
}
	/**
	* Le parser, appelé par paint quand il a besoin des paramètres.
	*/
public void parseParams()
{
	// Reads sections in a fixed order: strings with text offsets, image names, colours as r,g,b,
	// fonts as four values, an optional header, the sprite count, the record count, the node
	// count, then one record per sprite. The text must end with '!'; without it nothing is read
	// and paint draws nothing.
	paramBuffer=getParameter("PARAMS");
	if(paramBuffer==null||paramBuffer.charAt(paramBuffer.length()-1)!='!')
	{
		paintBusy=false;
		return;
	}
	paramPos=0;
	charBuffer=new char[30000];
	strings=readStrings(true);
	imageNames=readStrings(false);
	// resourceCount still holds the count from the image-name read.
	imageCount=resourceCount;
	if(imageCount>=0)
	{
		images=new Image[imageCount];
		imageFlags=new boolean[imageCount];
		imageModes=new int[imageCount][3];
		imageLoaded=new boolean[imageCount];
	}
	colorCount=readInt();
	if(colorCount>=0)
	{
		colors=new Color[colorCount];
		for(int i=0;i<colorCount;++i) colors[i]=new Color(readInt(),readInt(),readInt());
	}
	fontCount=readInt();
	parsing=true;
	if(fontCount>=0)
	{
		fontSpecs=new int[fontCount][];
		fonts=new Font[fontCount];
		for(int i=0;i<fontCount;++i)
		{
			int[] spec=readInts(4,0,0);
			String name=strings[spec[0]];
			// A name beginning with ':' encodes an index into fontNames, decoded by pointing
			// readInt at the name past the ':' and then restoring the main cursor; ':#' gives
			// index 1, SansSerif. The decoded name replaces the string so scaled fonts find it.
			if(name.charAt(0)==':')
			{
				// nom de police codé : index dans fontNames
				String savedBuffer=paramBuffer;
				paramBuffer=name;
				int savedPos=paramPos;
				paramPos=1;
				int fontIndex=readInt();
				name=fontNames[fontIndex];
				paramBuffer=savedBuffer;
				paramPos=savedPos;
				strings[spec[0]]=name;
			}
			// The stored font size is 3 less than the real point size, so 3 is added; drawSprite's
			// scaled-font path scales that real size.
			fonts[i]=new Font(name,spec[3],spec[2]+3);
			fontSpecs[i]=spec;
		}
	}
	parsing=false;
	spriteCount=readInt();
	paramVersion=0;
	// A sprite count of -1 marks a header: formatVersion, then one more value per version level,
	// then the real count.
	if(spriteCount==-1)
	{
		formatVersion=readInt();
		if(formatVersion>=1)
			hudStyle=readInt();
		if(formatVersion>=2)
			paramVersion=readInt();
		if(formatVersion>=3)
			frameDelay=readInt();
		sleepMillis=frameDelay;
		spriteCount=readInt();
	}
	// Image-indexed arrays get room for loaded images and for cached sprite renders, which use ids
	// from imageCount up.
	pixelData=new int[imageCount+spriteCount][];
	imageSizes=new int[imageCount+spriteCount][2];
	spriteColors=new Color[imageCount+spriteCount];
	spriteImages=new Image[spriteCount];
	int i=readInt();
	spriteFlags=new boolean[spriteCount];
	spriteDefs=new int[spriteCount][];
	frameTable=new short[spriteCount][][][];
	freeLists=new int[spriteCount][];
	nodeTargets=new short[spriteCount][];
	transitionTable=new short[spriteCount][][];
	transitionDests=new short[spriteCount][][];
	soundClips=new AudioClip[spriteCount];
	nodeCount=readInt();
	stateTables=new short[nodeCount][][];
	nodeInterp=new boolean[nodeCount];
	nodeHasAnim=new boolean[nodeCount];
	nodeLoop=new boolean[nodeCount];
	nodeCondition=new int[nodeCount];
	for(int j=0;j<nodeCount;++j)	nodeCondition[j]=-1;
	nodeIndex=0;
	for(int j=0;j<i;++j)
	{
		currentSpriteId=readInt();
		if(j==0) startSprite=currentSpriteId;
		// An id of -1 ends the records early.
		if(currentSpriteId==-1) break;
		int kind=readInt();
		if(kind>=100)
		{ // numéro de routine+100 : transparence
			kind-=100;
			spriteFlags[j]=true;
		} else
		{
			spriteFlags[j]=false;
		}
		// A negative kind is treated as kind 0, which draws nothing.
		if(kind<0) kind=0;
		int argCount=argCounts[kind];
		switch(kind)
		{
		case 11: // définition de dessin
			spriteDefs[currentSpriteId]=readSpriteTable(currentSpriteId);
			break;
		case 20: // sample audio
			{
			// Sound sprites keep the clip's string index in [1] and a play mode in [2];
			// runSequence plays once for 9 and loops otherwise when a node switches to the sprite.
			spriteDefs[currentSpriteId]=readInts(argCount,kind,1);
			spriteDefs[currentSpriteId][0]=kind;
			soundClips[currentSpriteId]=getAudioClip(getDocumentBase(),strings[spriteDefs[currentSpriteId][1]]);
			break;
			}
		default:
			{
			spriteDefs[currentSpriteId]=readInts(argCount,kind,1);
			int[] spec=spriteDefs[currentSpriteId];
			spec[0]=kind;
			// A bitmap's pixels are captured for rotation once a sprite using it is marked
			// transparent.
			if(kind==1&&!imageFlags[spec[3]])
				imageFlags[spec[3]]=spriteFlags[j];
			// met en cache le rendu des objets transparents, sauf images, lignes et vides
			if(spriteFlags[j]&&kind!=1&&kind!=3&&kind!=0)
			{
				int w=spec[1];
				int h=spec[2];
				// The render has a 2-pixel margin on each side and is drawn at (2,2); drawSprite
				// adds the same 4 to the size it asks renderRotated for.
				tempImage=createImage(w+4,h+4);
				Graphics tempGraphics=tempImage.getGraphics();
				Color c;
				if(kind==2)
				{
					c=colors[fontSpecs[spec[4]][1]];
				} else
				{
					c=colors[spec[3]];
				}
				// couleur de fond choisie pour contraster avec l'objet
				if(c.getRed()<128)
				{
					c=Color.red;
				} else
				{
					c=Color.blue;
				}
				// A ring whose outer colour spec[4] has blue above 128 gets a green background
				// instead of blue.
				if(kind==16
					&&colors[spec[4]].getBlue()>128
					&&c==Color.blue)
				{
					c=Color.green;
				}
				// imageComplete reads this colour back and turns matching pixels transparent.
				spriteColors[imageCount+currentSpriteId]=c;
				tempGraphics.setColor(c);
				tempGraphics.fillRect(0,0,w+4,h+4);
				drawSprite(2,2,w,h,tempGraphics,null,spec,currentSpriteId,kind,1,1,0,100,true,true);
				spriteImages[currentSpriteId]=createImage(tempImage.getSource());
				// Kind 1 consumer: captures the render's pixels into pixelData[imageCount+id] and
				// clears the background colour.
				new ImageVerif(imageCount+currentSpriteId,1,1,spriteImages[currentSpriteId],null,true);
			}
			break;
			}
		}
	}
	// Every node has its own slot, numbered by frameCount in extendNodes; the doubled size leaves
	// room for slots handed out later when extendNodes grows the tables at runtime, and extendNodes
	// doubles it again when they outgrow it.
	frameImages=new Image[frameCount*2];
	// on libère le tampon de lecture des chaînes
	charBuffer=null;
}
/**
* Le rendu double-buffer de l'animation.
*/
public void paint(Graphics graphics)
{
	// stop sets stopped, so nothing is drawn until start clears it.
	if(stopped) return;
	if(backBuffers==null) return;// pas encore initialisé
	// update sets updatePending; any other caller forces a render.
	if(!updatePending)
	{
		needsRedraw=true;
	}
	updatePending=false;
	if(!needsRedraw) return;
	needsRedraw=false;
	// Buffers are made lazily at the applet's current size; below 4x4 nothing is drawn yet.
	if(backBuffers[0]==null)
	{
		Rectangle bounds=getBounds();
		screenWidth=bounds.width;
		screenHeight=bounds.height;
		if(screenWidth>3&&screenHeight>3)
		{
			backBuffers[0]=createImage(screenWidth,screenHeight);
			backBuffers[1]=createImage(screenWidth,screenHeight);
		}
		if(backBuffers[0]==null)
		{
			paintBusy=false;
			return;
		}
	}
	if(backGraphics[0]==null)
	{
		backGraphics[0]=backBuffers[0].getGraphics();
		backGraphics[1]=backBuffers[1].getGraphics();
		if(backGraphics[0]==null)
		{
			paintBusy=false;
			return;
		}
	}
	Graphics offscreen=backGraphics[bufferIndex];
	// Shows the last finished frame right away, so a system repaint is not left blank while the
	// new one renders; run clears skipBlit to skip this step.
	if(skipBlit&&backBuffers[1-bufferIndex]!=null&&graphics!=null)
		graphics.drawImage(backBuffers[1-bufferIndex],0,0,imageObserver);
	skipBlit=true;
	// An image error replaces the animation with a text screen; sleepMillis 48 stops the thread's
	// repaints.
	if(loadErrorKind>0)
	{
		int length=loadErrorMessages[loadErrorKind-1].length;
		int y=10;
		offscreen.setFont(defaultFont);
		offscreen.setColor(Color.white);
		offscreen.fillRect(0,0,1000,1000);
		offscreen.setColor(Color.black);
		for(int m=0;m<length;++m)
		{
			offscreen.drawString(loadErrorMessages[loadErrorKind-1][m],10,y);
			y+=14;
		}
		if(failedImageName!=null)
		{
			offscreen.drawString("        => '"+failedImageName+"'",
				10,
				y);
		}
		sleepMillis=48;
		if(graphics!=null) graphics.drawImage(backBuffers[bufferIndex],0,0,imageObserver);
		return;
	}
	// After stop, playing stays false until start.
	if(!playing) return;
	// The repaint thread is started by the first paint that gets this far.
	if(animThread==null)
	{
		animThread=new Thread(this);
		animThread.start();
	}
	if(paintBusy) return;// précédent rendu non terminé
	paintBusy=true;
	// Parses when the buffer is missing or lacks its final '!'; a parsed buffer ends in '!', so a
	// well-formed text is parsed once per start.
	if(paramBuffer==null||paramBuffer.charAt(paramBuffer.length()-1)!='!')
	{
		parseParams();
	}
	if(colors==null)
	{
		return;
	}
	offscreen.setColor(colors[0]);
	offscreen.fillRect(0,0,screenWidth,screenHeight);
	// With no images the loading screen is skipped.
	if(imageCount<1) loadingDone=true;
	if(!loadingDone)
	{
		frameCounter++;
		int loaded=0;
		for(int m=0;m<imageCount;++m)
		{
			if(imageLoaded[m]) ++loaded;
			// Names are loaded on first sight, with prefixes read in the order '#', ':', ';'. '?'
			// defers the image to kind 22 and counts it as loaded, '#' shows it during loading,
			// ':' adds mirror flag 2, ';' dither flag 1; '#:;a.gif' is shown early and gets mode
			// 3.
			if(images[m]==null)
			{
				String s=imageNames[m];
				if(s.charAt(0)=='?')
				{ // image chargée plus tard
					imageLoaded[m]=true;
					continue;
				}
				if(s.charAt(0)=='#')
				{
					preloadIndex=m;
					s=s.substring(1);
				}
				imageModes[m][2]=0;
				if(s.charAt(0)==':')
				{
					imageModes[m][2]+=2;
					s=s.substring(1);
				}
				if(s.charAt(0)==';')
				{
					imageModes[m][2]++;
					s=s.substring(1);
				}
				loadImageFile(s,m);
			}
			int dx=-1000;
			if(m==preloadIndex) dx=0;
			if(images[m]!=null) offscreen.drawImage(images[m],dx,30,imageObserver);
		}
		// barre de progression du chargement
		offscreen.setFont(defaultFont);
		offscreen.setColor(Color.white);
		offscreen.fillRect(10,20,screenWidth-20,10);
		offscreen.setColor(Color.black);
		offscreen.drawString("'www.anim.example'",10,18);
		offscreen.drawRect(10,20,screenWidth-20,10);
		// Bar width is loaded*(screenWidth-16)/imageCount; 3 of 6 images on a 216-pixel applet
		// fill 100 pixels.
		offscreen.fillRect(12,22,loaded*(screenWidth-16)/imageCount,7);
		offscreen.drawString("chargement d'images",10,40);
		if(graphics!=null) graphics.drawImage(backBuffers[bufferIndex],0,0,imageObserver);
		// Once all are counted, the next paint renders the animation.
		if(loaded>=imageCount)
		{
			loadingDone=true;
			needsRedraw=true;
			repaint();
		}
		bufferIndex=1-bufferIndex;
		paintBusy=false;
		return;
	}
	if(rendering)
	{
		paintBusy=false;
		return;
	}
	// When run has paused repaints, a system paint just redisplays the last frame copied above.
	if(!repaintRequested)
	{
		paintBusy=false;
		return;
	}
	rendering=true;
	// A waiting press or release is used once; otherwise the latest move is tested.
	if(pendingPress!=-1) // clic à traiter ?
	{
		dragStartX=pressX;
		dragStartY=pressY;
		pendingAction=pendingPress;
		pendingPress=-1;
	} else
	{
		dragStartX=moveX;
		dragStartY=moveY;
		pendingAction=pendingMove;
	}
	// dragOffsetX keeps the x because the hit pass may overwrite dragStartX with -30999.
	dragOffsetX=dragStartX;
	dirtyFlag=false;
	stopFlag=false;
	hitFlag=false;
	// Root pass over frame 0 of the start sprite: hit tests first, then drawing once stopFlag is
	// set.
	runSequence(spriteDefs[startSprite],startSprite,0,0,0,-1,false,1,1,0,0,true,offscreen,imageObserver);
	// A frame that changed nothing and had no press waiting pauses run's repaints until setMouse
	// restores frameDelay.
	if(!dirtyFlag&&animThread!=null&&pendingPress==-1) sleepMillis=48;
	if(hudStyle>0&&hitFlag)
	{
		// curseur main dessiné sous la souris
		for(int m=0;m<26;++m)
		{
			// The cursor flips upward within 18 pixels of the bottom edge.
			arrowPolyX[m]=arrowX[m]+dragOffsetX-14;
			arrowPolyY[m]=(dragStartY+18>screenHeight?-1:1)*arrowY[m]
				+dragStartY+3;
		}
		switch(hudStyle)
		{
		// Styles 3 and 4 swap into each other and fall through to the colour of style 1 or 2.
		case 3:
			hudStyle=4;
		case 1:
			offscreen.setColor(Color.white);
			break;
		case 4:
			hudStyle=3;
		case 2:
			offscreen.setColor(highlightColor);
			break;
		default:
			break;
		}
		offscreen.fillPolygon(arrowPolyX,arrowPolyY,26);
		offscreen.setColor(Color.black);
		offscreen.drawPolygon(arrowPolyX,arrowPolyY,26);
	}
	if(graphics!=null) graphics.drawImage(backBuffers[bufferIndex],0,0,imageObserver);
	// The frame just drawn becomes the one copied first next time.
	bufferIndex=1-bufferIndex;
	paintBusy=false;
	rendering=false;
}
/**
* Relache un dessin et ses pages de travail.
*/
void releaseSprite(int sprite,int frame)
{
	// Returns a drawing's frame copy to its free list, recursing into child drawings: it resets
	// the clock and layout, takes a new id stamp so cached script paths into it turn stale, drops
	// cached renders, stops sounds, unregisters drop zones and sets each node's sprite to 0.
	short[][] nodes=frameTable[sprite][frame];
	int count=spriteDefs[sprite][4];
	if(nodes.length>0)
	{
		nodes[0][12]=-1;
		nodes[0][10]=0;
		nodes[0][19]=nextFrameId++;
	}
	for(int n=0;n<count;++n)
	{
		short[] node=nodes[n];
		node[14]=0;
		node[15]=0;
		frameImages[node[16]]=null;
		short target=node[1];
		int[] spec=spriteDefs[target];
		if(spec==null)
		{
			// A node pointing at an undefined sprite is handled as sprite 0.
			spec=spriteDefs[0];
		}
		switch(spec[0])
		{
		case 11:
			releaseSprite(target,node[11]);
			break;
		case 20:
			if(soundClips[target]!=null)
			{
				soundClips[target].stop();
			}
			break;
		case 23:
			{
			short hitId=node[21];
			// Ids from 1000 up were registered by drawSprite; ids under 1000 are never placed in
			// the tables, so there is nothing to remove.
			if(hitId>=1000)
			{
				node[21]=-1;
				Integer key=new Integer(hitId);
				hitRects.remove(key);
				hitNames.remove(key);
			}
			break;
			}
		default:
			break;
		}
		node[1]=0;
	}
	// la frame retourne dans la liste libre du dessin
	freeLists[sprite][frame]=spriteDefs[sprite][8];
	// Pushes the copy on the free list: with head 3, releasing copy 1 sets freeLists[1]=3 and head
	// 1, so the next child needing a copy reuses 1 first.
	spriteDefs[sprite][8]=frame;
}
/**
* Fait avancer l'état d'un dessin puis dessine ses nodes.
*/
public boolean runSequence(int[] seq,int sprite,int frame,
			 int x,int y,int time,boolean reverse,
			 float scaleX,float scaleY,int rotation,
			 int rotationBase,boolean collect,
			 Graphics graphics,ImageObserver observer)
{
	// Advances one drawing frame copy and hands its nodes to runNode. A pending state from
	// applyAction is taken first; when the state differs from the last laid-out one, each node
	// copies its nine values from stateTables, swapping child drawings, sounds and actions as they
	// change, and the drawing order is rebuilt. Mode 0 clocks advance after the drawing pass.
	// Returns, in the hit pass, whether a node was hit.
	if(stopped) return(false);
	short[][] nodes=frameTable[sprite][frame];
	if(nodes.length<=0) return(false);
	short[] head=nodes[0];
	int mode=seq[2];
	// -30999 means no pending state.
	if(head[13]!=-30999)
	{
		head[10]=head[13];
		head[13]=-30999;
	}
	if(mode==3)
	{
		// Mode 3 holds state 3 while called with reverse set and returns to 0 once it is not.
		if(reverse)
		{
			head[10]=3;
		} else if(head[10]==3)
		{
			head[10]=0;
		}
	}
	// In mode 1 the state follows the parent clock, unless this drawing's clock is stopped; time is
	// the parent's state, so the number of states must not be 0.
	if(mode==1&&head[14]!=1) head[10]=(short)(time%seq[3]);
	short cur=head[10];
	int frameTotal=seq[3];
	int nodeTotal=seq[4];
	short[] trans=transitionDests[sprite][frame];
	int length=trans.length;
	// A new front request forces a relayout by clearing the last laid-out state.
	if(head[27]!=head[26])
	{
		nodes[0][12]=-1;
	}
	if(cur!=head[12])
	{ // changement d'état : recalcul des nodes
		dirtyFlag=true;
		head[12]=cur;
		// All draw places are emptied and refilled from the nodes below.
		for(int t=0;t<length;++t) trans[t]=-1;
		for(int n=0;n<nodeTotal;++n)
		{
			short nodeId=nodeTargets[sprite][n];
			if(nodeId!=-1&&nodeId<stateTables.length)
			{
				// A node with fewer states falls back to state 0.
				if(cur>=stateTables[nodeId].length) cur=0;
				short[] node=nodes[n];
				for(int f=0;f<9;++f)
				{
					// la position d'un node déplacé à la souris n'est pas écrasée
					if(node[22]==-30999||(f!=1&&f!=2))
					{
						short want=stateTables[nodeId][cur][f];
						short have=node[f+1];
						if(want!=have)
						{
							// Field 0 is the sprite: the old sound stops, the old child drawing is
							// released, and clearing field 15 drops the cached render angle.
							if(f==0)
							{
								if(spriteDefs[have][0]==20&&soundClips[have]!=null) soundClips[have].stop();
								if(spriteDefs[have][0]==11) releaseSprite(have,node[11]);
								node[15]=0;
								int[] nextSpec=spriteDefs[want];
								if(nextSpec==null)
								{
									nextSpec=spriteDefs[0];
								}
								if(nextSpec[0]==20)
								{
									if(nextSpec[2]==9)
									{ // lecture unique
										if(soundClips[want]!=null) soundClips[want].play();
									} else
									{
										if(soundClips[want]!=null) soundClips[want].loop();
									}
								}
								// A child drawing takes a frame copy from its free list, growing
								// the list by 5 when it runs out; node field 11 keeps the copy
								// taken.
								if(nextSpec[0]==11)
								{
									int oldFrame=nextSpec[8];
									int newFrame=freeLists[want][oldFrame];
									if(newFrame<0)
									{
										newFrame=extendNodes(nextSpec,want,5);
									}
									nextSpec[8]=newFrame;
									node[11]=(short)oldFrame;
								}
							}
							node[f+1]=want;
							// For nodes without hover actions the code fires on the state change
							// itself; pathDepth is raised so copyPath(1) in script operation 30
							// yields the full path to this drawing, and the field is cleared so a
							// following state with the same code fires it again.
							if(f==4&&want!=0&&!nodeHasAnim[nodeId])
							{
								pathDepth++;
								triggerAction(want,sprite,frame);
								pathDepth--;
								node[5]=0;
							}
						}
					}
				}
				// Places the node by its transition row: draw position p goes to entry p+1, or to
				// entry 0 when head field 26 holds n+1, which makes the node hit-tested first and
				// drawn last. Position -1 leaves it out.
				short tgt=transitionTable[sprite][nodes[n][4]][0];
				if(tgt>=0)
				{
					int slot=tgt+1;
					if(head[26]==n+1) slot=0;
					trans[slot]=nodes[n][4];
				}
			}
		}
	}
	// Field 27 keeps this frame's front request for comparison; field 26 is cleared so a hit must
	// renew it.
	head[27]=head[26];
	head[26]=0;
	// Modes 3 (not reversed) and 4 act as buttons: the hit pass resets the state to 0 and runNode
	// sets it to 1 or 2 when the mouse is over a node, so the state follows hover and press.
	boolean isEnd=(mode==3&&!reverse)||mode==4;
	if(isEnd&&!stopFlag)
	{
		head[12]=head[10];
		head[10]=0;
	}
	boolean result=runNode(seq,sprite,frame,x,y,time,reverse,
		scaleX,scaleY,rotation,rotationBase,
		graphics,observer,trans,0,length,collect,
		nodes,isEnd,cur,mode);
	if(stopped) return(false);
	// Mode 0 clocks step once per drawing pass and wrap: with 4 states, state 3 goes back to 0.
	if(stopFlag&&head[14]!=1)
	{ // l'horloge avance sauf si le dessin est arrêté
		switch(mode)
		{
		case 0:
			dirtyFlag=true;
			if(++head[10]==frameTotal) head[10]=0;
			break;
		default:
			break;
		}
	}
	return(result);
}
/**
* Parcourt récursivement les nodes d'une frame : test de la souris, puis dessin.
*/
public boolean runNode(int[] seq,int spriteIdx,int frameIdx,
		  int baseX,int baseY,int time,boolean reverse,
		  float scaleX,float scaleY,int rotation,
		  int rotationBase,Graphics graphics,
		  ImageObserver observer,short[] trans,int index,int count,boolean collect,
		  short[][] nodeTable,boolean hold,int state,int mode)
{
	// Handles trans[index], then recurses to index+1, so a frame's nodes form one chain. Before
	// stopFlag is set each node is placed, scaled and rotated, child drawings are hit-tested
	// recursively and the mouse point is tested against the node's box. At the chain's end the
	// root sets stopFlag, and while unwinding each node is drawn, so entry 0 is drawn last, on
	// top. Returns, in the hit pass, whether a node was hit.
	if(stopped) return(false);
	int origX=baseX;
	int origY=baseY;
	int hitOffset=-1;
	boolean changed=false;
	int kind=0;
	int[] subSeq=null;
	float nodeScaleX=0,nodeScaleY=0;
	int left=-30999;
	int top=-30999;
	int right=-30999;
	int bottom=-30999;
	short tgtSprite=-1;
	short[] tgtNode=null;
	boolean flipped=false;
	int hitX=-30999;
	int hitY=-30999;
	short rotationAdd=0;
	// A frame with no draw places has nothing to do.
	if(trans.length<=0) return(false);
	short nodeRef=trans[index];
	short spriteRef=-1;
	int nodeSlot=-1;
	// -1 is an empty draw place; just the recursion to the next entry happens.
	if(nodeRef!=-1)
	{
		spriteRef=transitionTable[spriteIdx][nodeRef][1];
		short nodeKey=nodeTargets[spriteIdx][spriteRef];
		// The node slot is pushed for script paths and popped once the node is handled.
		pathStack[pathDepth++]=spriteRef;
		tgtNode=nodeTable[spriteRef];
		tgtSprite=tgtNode[1];
		subSeq=spriteDefs[tgtSprite];
		if(subSeq==null)
		{
			subSeq=spriteDefs[0];
		}
		kind=subSeq[0];
		if(kind!=0)
		{
			// Action field value 6 flips a child drawing, which runSequence receives as reverse.
			flipped=tgtNode[5]==6;
			int ox=seq[10];
			int oy=seq[11];
			if(tgtNode[22]!=-30999)
			{ // node déplacé à la souris
				ox=0;
				oy=0;
				baseX=tgtNode[24];
				baseY=tgtNode[25];
			}
			// Primitives are placed relative to the drawing origin seq[10],[11], while child
			// drawings keep their raw offset; a dragged node is placed from the mouse position
			// instead.
			int px=tgtNode[2]-ox;
			int py=tgtNode[3]-oy;
			if(kind==11)
			{
				px+=ox;
				py+=oy;
			}
			// Parent scaling multiplies the offset; 1 and non-positive values leave it unchanged.
			if(scaleX>0&&scaleX!=1)
			{
				px=(int)(px*scaleX);
			}
			if(scaleY>0&&scaleY!=1)
			{
				py=(int)(py*scaleY);
			}
			// Width and height percentages multiply the parent scale: 50 under a parent scale of
			// 2.0 gives 1.0; 0 or less inherits the parent scale, and a non-positive result
			// becomes 1.
			float fw=tgtNode[6];
			float fh=tgtNode[9];
			if(fw>0)
			{
				nodeScaleX=fw/100.0f*scaleX;
			} else
			{
				nodeScaleX=scaleX;
			}
			if(nodeScaleX<=0) nodeScaleX=1;
			if(fh>0)
			{
				nodeScaleY=fh/100.0f*scaleY;
			} else
			{
				nodeScaleY=scaleY;
			}
			if(nodeScaleY<=0) nodeScaleY=1;
			// Primitives get a box from their spec size; drawings get an empty box and are hit
			// through their children.
			if(kind!=0&&kind!=11)
			{
				right=(int)(nodeScaleX*subSeq[1]);
				bottom=(int)(nodeScaleY*subSeq[2]);
			} else
			{
				right=0;
				bottom=0;
			}
			// With a parent rotation, the box centre is rotated about the parent origin and the
			// box kept upright around it.
			if(rotation==0)
			{
				left=px+baseX;
				top=py+baseY;
			} else
			{
				setRotation(rotation);
				rotatePoint(0,baseX,baseY,px+right/2,py+bottom/2);
				left=xPoints[0]-right/2;
				top=yPoints[0]-bottom/2;
			}
			rotationAdd=tgtNode[7];
			// The mouse is rotated back by the combined angle about the box centre, so the upright
			// box test matches a rotated object.
			if(dragStartX!=-30999&&rotation+rotationAdd!=0)
			{ // position de la souris dans le repère de l'objet
				setRotation(-rotation-rotationAdd);
				rotatePoint(0,left+right/2,top+bottom/2,dragStartX-(left+right/2),dragStartY-(top+bottom/2));
				hitX=xPoints[0];
				hitY=yPoints[0];
			} else
			{
				hitX=dragStartX;
				hitY=dragStartY;
			}
		}
		// Hit pass.
		if(!stopFlag)
		{
			int childResult=0;
			if(kind==11)
			{
				// childResult is 0 for a primitive, 1 for a drawing, 2 when one of that drawing's
				// nodes was hit.
				childResult=1;
				if(runSequence(subSeq,tgtSprite,
						tgtNode[11],
						left,
						top,
						state,
						flipped,nodeScaleX,nodeScaleY,
						rotationAdd+rotation,
						rotationBase,
						false,
						graphics,observer)) childResult=2;
			}
			if(stopped)
			{
				--pathDepth;
				return(false);
			}
			// A drawing is hit through its children; a primitive when the mouse lies inside its
			// box, right and bottom edges excluded.
			if((kind!=0&&childResult==2)
				||(childResult==0
					&&dragStartX!=-30999
					&&hitX>=left
					&&hitX<left+right
					&&hitY>=top
					&&hitY<top+bottom
				))
			{
				if(pendingAction==1&&nodeCondition[nodeKey]>=0
					&&tgtNode[20]>0)
				{ // début de déplacement à la souris
					dragSprite=spriteIdx;
					dragFrame=frameIdx;
					dragNode=spriteRef;
					tgtNode[24]=(short)dragOffsetX;
					tgtNode[25]=(short)dragStartY;
					tgtNode[22]=(short)(left-dragOffsetX);
					tgtNode[23]=(short)(top-dragStartY);
					tgtNode[2]=tgtNode[22];
					tgtNode[3]=tgtNode[23];
				}
				// The node asks to come to the front on the next frame.
				if(nodeLoop[nodeKey])
				{
					nodeTable[0][26]=(short)(spriteRef+1);
				}
				changed=true;
				// A primitive hit consumes the mouse point, so nodes further down the chain are
				// not hit too.
				if(childResult==0)
				{
					dragStartX=-30999;
				}
				short stateIdx;
				// A hover action: the hand cursor shows, and the action code runs on release.
				if(nodeHasAnim[nodeKey]
					&&(stateIdx=stateTables[nodeKey][state][4])!=-1
					&&stateIdx!=0)
				{
					if(pendingAction==3)
						triggerAction(stateIdx,spriteIdx,frameIdx);
					hitFlag=true;
				}
				// In button modes the hit picks the state: a press gives 2 in mode 3 and 1 in mode
				// 4, a move gives 1 unless the button is down, a release gives 1.
				if(hold)
				{
					switch(pendingAction)
					{
					case 1:
						if(mode==3) hitOffset=2;
						if(mode==4) hitOffset=1;
						break;
					case 2:
						if(!mouseDown)
						{
							hitOffset=1;
							break;
						}
						if(mode==3) hitOffset=2;
						if(mode==4) hitOffset=1;
						break;
					case 3:
						hitOffset=1;
						break;
					default:
						break;
					}
				}
			}
			if(hitOffset>=0)
			{
				nodeTable[0][10]=(short)hitOffset;
				dirtyFlag=true;
			}
		}
		--pathDepth;
	}
	// Later entries are handled before this one is drawn, so they end up underneath it.
	if(index+1<count)
	{
		changed=runNode(seq,spriteIdx
			,frameIdx,origX,origY,time,reverse,scaleX,scaleY
			,rotation,rotationBase,graphics,observer
			,trans,index+1,count,collect
			,nodeTable,hold,state,mode)||changed;
	} else if(collect)
	{ // tous les nodes ont été testés : on passe au dessin
		stopFlag=true;
	}
	if(stopped)
	{
		return(false);
	}
	// Still in the hit pass: report hits to the caller.
	if(!stopFlag) return(changed);
	pathStack[pathDepth++]=spriteRef;
	// Drawing pass: child drawings recurse, primitives are drawn with the combined rotation.
	if(kind==11)
	{
		runSequence(subSeq,tgtSprite
			,tgtNode[11],left,top,state
			,flipped,nodeScaleX,nodeScaleY
			,rotationAdd+rotation,0,
			false,graphics,observer);
	} else
	{
		drawSprite(left,top,right,bottom
			,graphics
			,tgtNode,subSeq,tgtSprite,kind
			,nodeScaleX,nodeScaleY,rotationAdd+rotation
			,0
			,false,false);
	}
	--pathDepth;
	return(false);
}
/**
* Dessine un objet élémentaire.
*/
void drawSprite(int x,int y,int w,int h,Graphics graphics
		,short[] node,int[] spec,int spriteId,int kind
		,float scaleX,float scaleY,int angle
		,int extra,boolean reverse,boolean unused)
{
	// Draws one primitive of the given kind in the box x,y,w,h, with angles in tenths of a degree.
	// Rotated primitives other than lines and triangles are drawn from a cached pixel render,
	// scaled about the box centre; the rest use Graphics calls, lines and triangles rotating their
	// own points.
	if(kind==0) return;
	int normAngle=angle;
	// -450 becomes 3150, since 3600*(450/3600+1) is added.
	if(normAngle<0) normAngle+=3600*(-normAngle/3600+1);
	int rot=normAngle%3600;
	if(rot!=0&&kind!=3&&kind!=17)
	{ // objet pivoté : rendu pixel par pixel mis en cache
		Image image;
		// node[15] holds the angle of the cached render, so a render is rebuilt only when the angle
		// changes or, since runSequence then clears node[15], when the sprite changes.
		if(rot!=node[15])
		{
			int imgId=imageCount+spriteId;
			int off=4;
			// Bitmaps rotate their own pixels at their own size; other kinds use the cached
			// render, whose size includes the 4-pixel margin.
			if(kind==1)
			{
				imgId=spec[3];
				off=0;
			}
			image=renderRotated(rot,imgId
				,spec[1]+off
				,spec[2]+off);
			node[17]=(short)renderWidth;
			node[18]=(short)renderHeight;
			frameImages[node[16]]=image;
			node[15]=(short)rot;
		} else
		{
			renderWidth=node[17];
			renderHeight=node[18];
			image=frameImages[node[16]];
		}
		// The scaled size rounds to nearest and the image is centred on the box: a 112-pixel
		// render at scale 0.5 becomes 56 pixels.
		int dw=(int)(scaleX*renderWidth+0.5);
		int dh=(int)(scaleY*renderHeight+0.5);
		int dx=x+w/2-dw/2;
		int dy=y+h/2-dh/2;
		if(scaleX==1&&scaleY==1)
		{
			graphics.drawImage(image,dx,dy,imageObserver);
			return;
		}
		graphics.drawImage(image,dx,dy,dw,dh,imageObserver);
		return;
	}
	if(kindUsesColor[kind]==1)
	{
		graphics.setColor(colors[spec[3]]);
	}
	switch(kind)
	{
	case 1:// bitmap
		{
		Image image;
		if((image=images[spec[3]])!=null)
		{
			// Non-positive or unit scales draw at natural size; otherwise the image is stretched
			// to the box.
			if((scaleX<=0||scaleX==1)&&(scaleY<=0||scaleY==1))
			{
				graphics.drawImage(image,x,y,imageObserver);
			} else
			{
				graphics.drawImage(image,x,y,w,h,imageObserver);
			}
		}
		break;
		}
	case 2:// texte
		{
		int specIdx=spec[4];
		int[] fontSpec=fontSpecs[specIdx];
		Font font=fonts[specIdx];
		// Scaling builds a new font from the real size: a stored 9 is 12 points and becomes 18 at
		// scale 1.5.
		if(scaleX>0&&scaleX!=1)
			font=new Font(strings[fontSpec[0]],fontSpec[3],(int)(scaleX*(fontSpec[2]+3)+0.5));
		graphics.setFont(font);
		graphics.setColor(colors[fontSpec[1]]);
		int strIdx=spec[5];
		// spec[3] lines are drawn from string spec[5] on, each at its own scaled offset.
		for(int k=0;k<spec[3];++k)
		{
			float px=pointTable[strIdx][0];
			float py=pointTable[strIdx][1];
			if(scaleX>0&&scaleX!=1) px*=scaleX;
			if(scaleY>0&&scaleY!=1) py*=scaleY;
			graphics.drawString(
				strings[strIdx]
				,x+(int)(px+0.5)
				,y+(int)(py+0.5)
			);
			++strIdx;
		}
		break;
		}
	case 3:// ligne
		// A rotated line turns both end points about the box centre.
		if(rot==0)
		{
			graphics.drawLine(x,y,x+w,y+h);
		} else
		{
			int cx=x+w/2;
			int cy=y+h/2;
			setRotation(rot);
			rotatePoint(0,cx,cy,w/2,h/2);
			rotatePoint(1,cx,cy,-w/2,-h/2);
			graphics.drawLine(xPoints[0],yPoints[0],xPoints[1],yPoints[1]);
		}
		break;
	case 4:// rectangle plein
		graphics.fillRect(x,y,w,h);
		break;
	case 5:// rectangle
		graphics.drawRect(x,y,w,h);
		break;
	case 6:// ovale plein
		graphics.fillOval(x,y,w,h);
		break;
	case 7:// ovale
		graphics.drawOval(x,y,w,h);
		break;
	// Kinds 8 and 9 draw two nested 3D rectangles, raised or sunken, and 9 also fills the inside.
	case 8:
		graphics.fill3DRect(x,y,w+1,h+1,true);
		graphics.fill3DRect(x+1,y+1,w-1,h-1,true);
		break;
	case 9:
		graphics.fill3DRect(x,y,w+1,h+1,false);
		graphics.fill3DRect(x+1,y+1,w-1,h-1,false);
		graphics.fillRect(x+2,y+2,w-3,h-3);
		break;
	case 16:// anneau
		graphics.setColor(colors[spec[4]]);
		graphics.fillOval(x,y,w,h);
		graphics.setColor(colors[spec[3]]);
		// The inner fill is inset 5 pixels left and right and 1 pixel top and bottom.
		graphics.fillOval(x+5,y+1,w-10,h-2);
		break;
	case 17:// triangle
		{
		// The triangle origin is subtracted unless reverse is set, as it is for the cached render.
		if(!reverse)
		{
			x-=spec[10];
			y-=spec[11];
		}
		if(rot==0)
		{
			polyX[0]=x+spec[4];
			polyY[0]=y+spec[5];
			polyX[1]=x+spec[6];
			polyY[1]=y+spec[7];
			polyX[2]=x+spec[8];
			polyY[2]=y+spec[9];
			graphics.fillPolygon(polyX,polyY,3);
		} else
		{
			// Rotated vertices turn about the box centre.
			int cx=x+w/2;
			int cy=y+h/2;
			setRotation(rot);
			rotatePoint(0,cx,cy,x+spec[4]-cx,y+spec[5]-cy);
			rotatePoint(1,cx,cy,x+spec[6]-cx,y+spec[7]-cy);
			rotatePoint(2,cx,cy,x+spec[8]-cx,y+spec[9]-cy);
			graphics.fillPolygon(xPoints,yPoints,3);
		}
		break;
		}
	case 18:// rectangle bouton
		graphics.draw3DRect(x,y,w+1,h+1,true);
		graphics.drawRect(x+1,y+1,w-1,h-1);
		graphics.draw3DRect(x+2,y+2,w-3,h-3,false);
		break;
	case 19:// rectangle bouton
		graphics.fill3DRect(x,y,w+1,h+1,true);
		graphics.fill3DRect(x+2,y+2,w-3,h-3,false);
		graphics.fillRect(x+4,y+4,w-7,h-7);
		break;
	case 22:// image chargée à la demande, la suivante est préchargée
		{
		int textIdx=spec[3];
		String s=imageNames[textIdx];
		// A '?' is dropped from the stored name on first use.
		if(s.charAt(0)=='?')
		{
			s=s.substring(1);
			imageNames[textIdx]=s;
		}
		if(currentImageName==null) currentImageName="";
		// A new name flushes the current image, takes the preloaded one when the names match or
		// loads it otherwise, and then loads the name in spec[4] ahead.
		if(!s.equals(currentImageName))
		{
			if(currentImage!=null) currentImage.flush();
			currentImageName=s;
			scratchImage=null;
			if(previousImageName==null) previousImageName="";
			if(s.equals(previousImageName))
			{
				currentImage=previousImage;
				// Blocks painting until the tracked image has arrived.
				waitForImages();
			} else
			{
				if(previousImage!=null) previousImage.flush();
				currentImage=loadImage(currentImageName);
				waitForImages();
			}
			// The image named by spec[4] is loaded ahead of time and becomes the current image at no
			// cost if it is the next one asked for.
			previousImageName=strings[spec[4]];
			previousImage=loadImage((hasDisabledImages?"d_":"")+previousImageName);
		}
		if(currentImage!=null)
		{
			// The scratch image gets the size of the image it shows, and is made again when that image
			// changes.
			if(scratchImage==null) scratchImage
				=createImage(
					currentImage.getWidth(imageObserver)
					,currentImage.getHeight(imageObserver));
			Graphics scratch=scratchImage.getGraphics();
			scratch.drawImage(
				currentImage,0,0,imageObserver);
			scratch.dispose();
			graphics.drawImage(scratchImage,x,y,imageObserver);
		}
		break;
		}
	case 23:// zone de dépôt invisible
		{
		// A zone registers on its first draw with an id from 1000 and the name string spec[4], or
		// an empty name when spec[4] is negative; each draw then moves its rectangle, so
		// mouseReleased tests where it was last drawn.
		short hitId=node[21];
		Integer key;
		if(hitId<1000)
		{ // première apparition : enregistrement de la zone
			int newId=nextHitId++;
			node[21]=(short)newId;
			key=new Integer(newId);
			hitRects.put(key,new Rectangle());
			int strIdx=spec[4];
			String name="";
			if(strIdx>=0) name=strings[strIdx];
			hitNames.put(key,name);
		} else
		{
			key=new Integer(hitId);
		}
		Rectangle rectangle=(Rectangle)hitRects.get(key);
		rectangle.setLocation(x,y);
		rectangle.setSize(w,h);
		break;
		}
	default:
		break;
	}
}
/**
 * Starts loading with a fresh MediaTracker without waiting; waitForImages blocks on it.
 */
Image loadImage(String name)
{
	Image image=getImage(getDocumentBase(),name);
	mediaTracker=new MediaTracker(this);
	mediaTracker.addImage(image,1);
	mediaTracker.checkAll(true);
	return(image);
}
/**
 * An interrupt ends the wait early.
 */
void waitForImages()
{
	try
	{
		mediaTracker.waitForAll();
		return;
	}catch(InterruptedException e)
	{
		return;
	}
}
/**
* Le thread de rafraichissement de l'affichage
*/
public void run()
{
	// Loops while animThread is still this thread, so stop ends it by nulling the field. Each turn
	// asks for a repaint unless sleepMillis is the pause value 48, marking it as thread-driven
	// through repaintRequested and skipBlit, then sleeps.
	Thread t=Thread.currentThread();
	while(animThread==t)
	{
		try
		{
			while(animThread==t)
			{
				if(sleepMillis!=48)
				{
					repaintRequested=true;
					skipBlit=false;
					needsRedraw=true;
					repaint();
				} else
				{
					repaintRequested=false;
				}
				Thread.sleep(sleepMillis);
			}
		}catch(InterruptedException e)
		{
			// An interrupt restarts the loop; the thread ends once stop() lets go of it.
			continue;
		}
	}
}

public void mouseClicked(MouseEvent event)
{
}

public void mouseEntered(MouseEvent event)
{
}

/**
 * A press clears the new-window flag and queues press action 1.
 */
public void mousePressed(MouseEvent event)
{
	mouseDown=true;
	openInNewWindow=false;
	setMouse(event.getX(),event.getY(),1,1);
}

public void mouseMoved(MouseEvent event)
{
	setMouse(event.getX(),event.getY(),0,2);
}

/**
 * Ends a drag by finding a drop zone under the pointer, the first the Hashtable enumeration
 * yields. The node's condition string decides: '***' accepts any place, '*' any zone, other text a
 * zone whose name contains it. An accepted drop stores in field 21 the index of the first string
 * equal to the zone name, or -1.
 */
public void mouseReleased(MouseEvent event)
{
	int x=event.getX();
	int y=event.getY();
	if(dragSprite>=0)
	{ // fin d'un déplacement : recherche de la zone de dépôt
		String s=null;
		Enumeration enumeration=hitRects.keys();
		while(enumeration.hasMoreElements())
		{
			Integer key=(Integer)enumeration.nextElement();
			if(((Rectangle)hitRects.get(key)).contains(x,y))
			{
				s=(String)hitNames.get(key);
				break;
			}
		}
		int strIdx=nodeCondition[nodeTargets[dragSprite][dragNode]];
		int miss=0;
		if(strIdx>=0)
		{
			String condition=strings[strIdx];
			if(!condition.equals("***"))
			{
				if(s==null)
				{
					miss=1;
				} else if(!condition.equals("*")&&s.indexOf(condition)<0)
				{
					miss=1;
				}
			}
		}
		short[] node=frameTable[dragSprite][dragFrame][dragNode];
		int hitId=-1;
		if(miss!=0)
		{ // dépôt refusé : retour à la position d'origine
			node[22]=-30999;
			// A refused drop clears the drag offset, and clearing field 12 forces a relayout that
			// restores the node's position from its state.
			frameTable[dragSprite][dragFrame][0][12]=-30999;
		} else if(s!=null)
		{
			int length=strings.length;
			for(int k=0;k<length;++k)
			{
				if(s.equals(strings[k]))
				{
					hitId=k;
					break;
				}
			}
		}
		node[21]=(short)hitId;
		dragSprite=-1;
	}
	mouseDown=false;
	// The release is queued like a press, as action 3.
	setMouse(x,y,1,3);
}
/**
 * While dragging, the node follows the pointer through fields 24 and 25, which runNode uses as its
 * base position.
 */
public void mouseDragged(MouseEvent event)
{
	int x=event.getX();
	int y=event.getY();
	if(dragSprite>=0)
	{
		short[] node=frameTable[dragSprite][dragFrame][dragNode];
		node[24]=(short)x;
		node[25]=(short)y;
	}
	setMouse(x,y,0,2);
}
/**
 * Moves the tested point away from all objects so nothing stays hovered.
 */
public void mouseExited(MouseEvent event)
{
	setMouse(-10000,-10000,0,2);
}
	/**
	* Mémorise la dernière interaction de la souris.
	*/
boolean setMouse(int x,int y,int kind,int action)
{
	// Queues a press or release (kind 1) or a move (kind 0) for the next frame, and wakes paused
	// repaints.
	if(animThread!=null) sleepMillis=frameDelay;// relance l'animation
	if(kind==1)
	{
		pressX=x;
		pressY=y;
		pendingPress=action;
	} else
	{
		moveX=x;
		moveY=y;
		pendingMove=action;
	}
	return(true);
}
	/**
	* Lecture d'une liste de chaînes dans les paramètres
	*/
String[] readStrings(boolean withPoints)
{
	// Reads a count, then per string an optional x,y pair, a raw length and the raw text; the
	// length counts raw characters, escapes included. Sets resourceCount, and returns null when it
	// is 0 or less. The shared 30000-character buffer holds one decoded string.
	resourceCount=readInt();
	if(resourceCount<=0) return(null);
	String[] result=new String[resourceCount];
	if(withPoints) pointTable=new int[resourceCount][2];
	for(int i=0;i<resourceCount;++i)
	{
		if(withPoints)
		{
			pointTable[i][0]=readInt();
			pointTable[i][1]=readInt();
		}
		int len=readInt();
		int start=paramPos;
		int end=start+len;
		charBufferPos=0;
		if(len>0)
		{
			// '`' introduit un caractère codé de htmlEntities
			do
			{
				// For raw text 'ab`!' of length 4, 'ab' is copied and '`!' becomes
				// htmlEntities[0].
				if(paramBuffer.charAt(paramPos)=='`')
				{
					if(start<paramPos)
					{
						for(int k=start;k<paramPos;++k)
						{
							charBuffer[charBufferPos++]=paramBuffer.charAt(k);
						}
					}
					++paramPos;
					int code=readInt();
					charBuffer[charBufferPos++]=htmlEntities[code];
					start=paramPos;
				} else
				{
					++paramPos;
				}
			} while(paramPos<end);
			for(int k=start;k<paramPos;++k)
			{
				charBuffer[charBufferPos++]=paramBuffer.charAt(k);
			}
		}
		result[i]=new String(charBuffer,0,charBufferPos);
	}
	return(result);
}
	/**
	* Lecture de la définition d'un dessin
	*/
int[] readSpriteTable(int spriteIdx)
{
	// Reads a drawing: clock mode, state count, transition row count, origin, node count, then
	// each node's keyframes into a state table, filling the states between keyframes; it also
	// records transition rows and makes the first 5 frame copies.
	int[] spec=new int[12];
	spec[2]=readInt();
	paletteSize=readInt();
	int frameTotal=readInt();
	spec[10]=readInt();
	spec[11]=readInt();
	int nodeTotal=readInt();
	short[] ids=new short[nodeTotal];
	transitionTable[spriteIdx]=new short[frameTotal][2];
	spec[0]=11;
	spec[3]=paletteSize;
	spec[4]=nodeTotal;
	spec[5]=frameTotal;
	maxFrameRef=-1;
	transitionCursor=0;
	for(int n=0;n<nodeTotal;++n)
	{
		int flags;
		// Flags -1 leave the slot empty. Bit 1 turns on interpolation, a value above 1 (flags 8
		// and 16 included) marks hover actions, 8 brings the node forward when hit, 16 asks kind
		// 22 for d_ images; from version 601 a drop condition string index follows, and a
		// condition also brings the node forward.
		if((flags=readInt())!=-1)
		{
			nodeInterp[nodeIndex]=((flags%2)>0);
			nodeHasAnim[nodeIndex]=(flags>1);
			if(paramVersion>=601)
			{
				nodeCondition[nodeIndex]=readInt();
				if(nodeCondition[nodeIndex]>=0) nodeLoop[nodeIndex]=true;
			}
			if((flags&8)>0) nodeLoop[nodeIndex]=true;
			if((flags&16)>0) hasDisabledImages=true;
			int arcCount=readInt();
			ids[n]=(short)nodeIndex;
			short[][] table=new short[paletteSize][9];
			int[] lastFrame=new int[9];
			// State 0 is read directly for sprite, x, y and transition row; its action is 0.
			table[0][0]=(short)readInt();
			table[0][1]=(short)readInt();
			table[0][2]=(short)readInt();
			table[0][3]=addTransition((short)readInt(),n,spriteIdx);
			table[0][4]=0;
			// Each arc sets one field at one state and fills the states since that field's
			// previous keyframe.
			for(int a=0;a<arcCount;++a)
			{
				int frameNo=readInt();
				int field=readInt();
				short val=(short)readInt();
				if(field==3)
				{
					val=addTransition(val,n,spriteIdx);
				}
				if(field==4&&val==-2)
				{ // script compilé à la volée dans verifPool
					short extraLen=(short)readInt();
					int savedPos=paramPos;
					verifPool[stringCount]=new ImageVerif(0);
					paramPos=extraLen+savedPos;
					// The script is read here and the cursor then jumps to extraLen past where it
					// began; the code -5010-s decodes in triggerAction as action 23 with argument
					// s, so -5013 runs verifPool[3].
					val=(short)(-5010-stringCount++);
				}
				table[frameNo][field]=val;
				interpolateValues(table,lastFrame[field],frameNo,field,false);
				lastFrame[field]=frameNo;
			}
			// Fields whose last keyframe is before the last state keep that value to the end.
			for(int f=0;f<9;++f)
			{
				if(lastFrame[f]<paletteSize-1) interpolateValues(table
					,lastFrame[f],paletteSize-1,f,true);
			}
			stateTables[nodeIndex]=table;
			++nodeIndex;
		} else
		{
			ids[n]=-1;
		}
	}
	spec[6]=maxFrameRef;
	nodeTargets[spriteIdx]=ids;
	// Five frame copies to start, linked 0 to 4 on the free list.
	extendNodes(spec,spriteIdx,5);
	return(spec);
}
/**
 * Grows a drawing's frame copies by extra, copying old node data and drawing orders. New copies
 * link to the next and the last ends with -1; each new node gets its own render slot, no drag
 * offset and dragging enabled. Returns the first new copy, which runSequence takes when the free
 * list ran out.
 */
int extendNodes(int[] spec,int spriteIdx,int extra)
{
	int oldCount=spec[7];
	int newCount=extra+oldCount;
	int nodeCountLocal=spec[4];
	short[][][] nodes=new short[newCount][nodeCountLocal][28];
	short[][] oldTrans=transitionDests[spriteIdx];
	int transCount=spec[6];
	transitionDests[spriteIdx]=new short[newCount][transCount+2];
	int[] newFree=new int[newCount];
	for(int f=0;f<oldCount;++f)
	{
		for(int n=0;n<nodeCountLocal;++n)
		{
			for(int k=0;k<28;++k)
			{
				nodes[f][n][k]=frameTable[spriteIdx][f][n][k];
			}
		}
		for(int k=0;k<transCount+2;++k)	transitionDests[spriteIdx][f][k]=oldTrans[f][k];
		newFree[f]=freeLists[spriteIdx][f];
	}
	for(int f=oldCount;f<newCount;++f)
	{
		newFree[f]=f+1;
		if(nodeCountLocal>0)
		{
			nodes[f][0][12]=-1;
			nodes[f][0][13]=-30999;
			nodes[f][0][14]=0;
			nodes[f][0][19]=nextFrameId++;
		}
		for(int n=0;n<nodeCountLocal;++n)
		{
			nodes[f][n][16]=frameCount++;
			nodes[f][n][21]=-30999;
			nodes[f][n][20]=1;
			nodes[f][n][22]=-30999;
		}
	}
	newFree[newCount-1]=-1; // fin de la liste libre
	// Grows just once parsing has sized frameImages.
	if(frameImages!=null&&frameCount>frameImages.length)
	{
		Image[] grown=new Image[frameCount*2];
		System.arraycopy(frameImages,0,grown,0,frameImages.length);
		frameImages=grown;
	}
	spec[7]=newCount;
	frameTable[spriteIdx]=nodes;
	freeLists[spriteIdx]=newFree;
	return(oldCount);
}
/**
 * Stores {value, node slot} at the next transition row and returns that row; the largest value
 * sizes the drawing order. Rows past the table return 0.
 */
short addTransition(short value,int index,int spriteIdx)
{
	if(value!=-1&&value>maxFrameRef) maxFrameRef=value;
	if(spriteIdx>=0&&spriteIdx<transitionTable.length)
	{
		if(transitionCursor>=0&&transitionCursor<transitionTable[spriteIdx].length)
		{
			transitionTable[spriteIdx][transitionCursor][0]=value;
			transitionTable[spriteIdx][transitionCursor][1]=(short)index;
			return((short)transitionCursor++);
		}
		return(0);
	}
	return(0);
}
/**
 * Fills states from+1 to to-1 of one field; fill first copies the start value into the end state.
 * Interpolated fields move linearly with steps scaled by 10000; the others hold the start value.
 */
void interpolateValues(short[][] table,int from,int to,int field,boolean fill)
{
	// For nodes without hover actions the action code is not spread, so it sits in its keyframe
	// state alone.
	if(field==4&&!nodeHasAnim[nodeIndex]) return;
	if(fill) table[to][field]=table[from][field]; // comble les blancs
	int interp=((field==1||field==2||field==5||field==8||field==6||field==7)
		&&nodeInterp[nodeIndex])?1:0;
	long step=0;
	long startVal=table[from][field];
	if(interp!=0)
	{
		long endVal=table[to][field];
		// From 10 at state 0 to 30 at state 4, step is 20*10000/4 = 50000, giving 15, 20 and 25 in
		// states 1 to 3.
		if(to-from!=0) step=(endVal-startVal)*10000/(to-from);// facteur pour la précision
	}
	for(int f=from+1;f<to;++f)
	{
		if(interp!=0)
		{
			table[f][field]=(short)(startVal+step*(f-from)/10000);
		} else
		{
			table[f][field]=(short)startVal;
		}
	}
}
/**
 * Fills indexes from to count-1 and leaves the lower ones 0.
 */
int[] readInts(int count,int kind,int from)
{
	int[] result=new int[count];
	for(int k=from;k<count;++k)
	{
		result[k]=readInt();
	}
	return(result);
}
/**
* Lit un entier codé en caractères imprimables ; ' ' précède un nombre négatif,
* les caractères à partir de 'j' sont des chiffres de poids faible en base 20.
*/
int readInt()
{
	// The terminating character is the most significant digit: '#' is 1 once the excluded
	// characters are skipped, 'k#' is 1 + 20*1 = 21, and ' #' is -1.
	int ch=paramBuffer.charAt(paramPos++);
	if(ch==' ')
	{
		return(-readInt());
	}
	if(ch<'j')
	{
		// certains caractères sont exclus de l'alphabet
		if(ch>'`') --ch;
		if(ch>'>') --ch;
		if(ch>'<') --ch;
		if(ch>'&') --ch;
		if(ch>'"') --ch;
		return(ch-'!');
	}
	return(readInt()*0x14+(ch-'j'));
}
/**
 * A negative index gives an empty string.
 */
String readString()
{
	int idx=readInt();
	if(idx<0) return("");
	return(strings[idx]);
}
/**
 * A non-null name replaces the slot's clip, stopping the old one; action 18 plays, 19 loops, 20
 * stops. Slots outside 0 to 31 are ignored.
 */
void playSound(int action,String name,int slot)
{
	if(slot<0||slot>=32) return;
	if(name!=null)
	{
		if(audioSlots[slot]!=null)
		{
			audioSlots[slot].stop();
		}
		audioSlots[slot]=getAudioClip(getDocumentBase(),name);
	}
	if(audioSlots[slot]==null) return;
	switch(action)
	{
	case 18:
		audioSlots[slot].play();
		break;
	case 19:
		audioSlots[slot].loop();
		break;
	case 20:
		audioSlots[slot].stop();
		break;
	default:
		break;
	}
}
/**
 * Applies an action to the drawing named by a pathCache slot, or to curSprite/curFrame when
 * cacheIndex is negative. Positive actions go to applyAction; -2 returns the state, -28 the drop
 * result, -29 sets dragging, -3 replaces text and -4 an image. Returns 0, the queried value, or -1
 * for a stale slot or a wrong target.
 */
int runAction(int cacheIndex,int action,int arg,String text)
{
	int sprite=curSprite;
	int frame=curFrame;
	int pos=-1;
	int targetSprite=sprite;
	int targetFrame=frame;
	int targetNode=-1;
	short result=0;
	if(cacheIndex>-1)
	{
		sprite=pathCache[cacheIndex][0];
		frame=pathCache[cacheIndex][1];
		pos=pathCache[cacheIndex][2];
		targetSprite=pathCache[cacheIndex][4];
		targetFrame=pathCache[cacheIndex][5];
		targetNode=pathCache[cacheIndex][6];
	}
	if(sprite<0) return(0);
	short[][] nodes=frameTable[sprite][frame];
	if(cacheIndex>=0&&nodes[0][19]!=pathCache[cacheIndex][3])
	{ // la frame a été réutilisée depuis la mise en cache
		return(-1);
	}
	if(action>0)
	{
		applyAction(action,arg,sprite,frame,text);
	} else
	{
		if(action==-2) result=nodes[0][10];
		if(action==-28) return(frameTable[targetSprite][targetFrame][targetNode][21]);
		// 0 disables dragging, puts the node back and forces a relayout.
		if(action==-29)
		{
			short[][] targetNodes=frameTable[targetSprite][targetFrame];
			targetNodes[targetNode][20]=(short)arg;
			if(arg==0)
			{
				targetNodes[targetNode][22]=-30999;
				targetNodes[targetNode][21]=-1;
				targetNodes[0][12]=-1;
			}
			return(0);
		}
		// Text 'Hi', backslash, 'n', 'there' on a three-line sprite gives the lines 'Hi', 'there'
		// and an empty one; null text gives '<null>' then empty lines.
		if(action==-3) // remplacement d'un texte, "\n" sépare les lignes
		{
			if(cacheIndex<0) return(-1);
			short spriteId=nodes[pos][1];
			if(spriteId<0||spriteId>=spriteDefs.length) return(-1);
			int[] spec=spriteDefs[spriteId];
			if(spec[0]!=2) return(-1);
			int first=spec[5];
			int last=spec[3]+first;
			int offset=0;
			int cursor=0;
			for(int k=first;k<last;++k)
			{
				if(offset>=0)
				{
					if(text!=null)
					{
						int nl=text.indexOf("\\n",offset);
						if(nl>=0)
						{
							strings[k]=text.substring(offset,nl);
							offset=nl+2;
						} else
						{
							strings[k]=text.substring(offset);
							offset=-1;
						}
					} else
					{
						strings[k]="<null>";
						offset=-1;
					}
				} else
				{
					strings[k]="";
				}
			}
		}
		if(action==-4) // remplacement d'une image
		{
			if(cacheIndex<0) return(-1);
			short spriteId=nodes[pos][1];
			if(spriteId<0||spriteId>=spriteDefs.length) return(-1);
			int[] spec=spriteDefs[spriteId];
			if(spec[0]!=1) return(-1);
			loadImageFile(text,spec[3]);
		}
	}
	return(result);
}
/**
 * Records the name, requests the image with backslashes turned into slashes, and attaches a
 * consumer that marks it loaded; a failure sets the error screen kind and keeps the first failing
 * name.
 */
void loadImageFile(String name,int index)
{
	imageNames[index]=name;
	try
	{
		String s=name.replace('\\','/');
		images[index]=getImage(getDocumentBase(),s);
		if(images[index]==null)
		{
			loadErrorKind=1;
			if(failedImageName==null) failedImageName=name;
			return;
		}
		new ImageVerif(index,0,1,images[index],s,imageFlags[index]);
		return;
	}catch(SecurityException e)
	{
		loadErrorKind=2;
		if(failedImageName==null) failedImageName=name;
		return;
	}
}
	/**
	* Décode un code d'action (action et argument) et l'exécute.
	*/
void triggerAction(int code,int sprite,int frame)
{
	// Decodes a node action code. 0 to 9 are the action with no argument; 10 and up give action
	// 10+(code-10)/1000 and argument (code-10)%1000, so 1013 sets state 3 and stops the clock; -10
	// and below give action 22-(code+10)/5000 and argument -((code+10)%5000). curSprite/curFrame
	// name the target during the call.
	if(code==-1) return;
	int action;
	if(code<=-10) action=-((code-(-10))/5000)+22;
	else if(code<10) action=code;
	else action=((code-10)/1000)+10;
	int arg=-30999;
	if(code<=-10) arg=-((code-(-10))%5000);
	if(code>=10) arg=(code-10)%1000;
	curSprite=sprite;
	curFrame=frame;
	if(action>=0&&actionRemap[action]!=0)
	{ // action redirigée vers la séquence principale
		curSprite=startSprite;
		curFrame=0;
		action=actionRemap[action];
	}
	applyAction(action,arg,curSprite,curFrame,null);
	curSprite=-1;
}
/**
 * Acts on a drawing's clock and state: 1 stops the clock, 2 starts it, 5 and 7 step forward and
 * back with wrap, 10 and 11 set the state and start or stop the clock, 30 steps by arg, 31 sets
 * it; 22 opens a URL and 23 runs compiled script arg. A changed state is left in field 13 for the
 * next runSequence.
 */
void applyAction(int action,int arg,int sprite,int frame,String text)
{
	if(sprite<0) return;
	short[][] nodes=frameTable[sprite][frame];
	short cur=nodes[0][10];
	short count=(short)spriteDefs[sprite][3];
	switch(action)
	{
	case 1:
		nodes[0][14]=1;
		break;
	case 2:
		nodes[0][14]=0;
		break;
	case 5:
		if(++cur>=count) cur=0;
		break;
	case 7:
		if(--cur<0) cur=(short)(count-1);
		break;
	case 10:
		cur=(short)arg;
		nodes[0][14]=0;
		break;
	case 11:
		cur=(short)arg;
		nodes[0][14]=1;
		break;
	case 22:
		{ // ouverture d'une URL ou exécution de JavaScript
		String url=text;
		String frameName=frameTarget;
		String mode=relativeMode;
		int jsFlag=0;
		if(text!=null)
		{
			// Text 'page.html%main' opens page.html in the frame named main.
			int percent=text.lastIndexOf('%');
			if(percent>-1)
			{
				url=text.substring(0,percent);
				frameName=text.substring(percent+1);
			}
			if(url.length()>5
				&&url.substring(0,5).equalsIgnoreCase("http:"))
			{
				mode=absoluteMode;
			} else if(url.length()>4
				&&url.substring(0,4).equalsIgnoreCase("www."))
			{
				url="http://"+url;
				mode=absoluteMode;
			}
		} else
		{
			// Without text, strings arg, arg+1 and arg+2 give mode, URL and target.
			mode=strings[arg];
			url=strings[arg+1].replace('\\','/');
			frameName=strings[arg+2];
		}
		// A JAVASCRIPT: URL is evaluated in the page through the browser's JSObject, found by
		// reflection; if that fails, it is passed to showDocument instead.
		if(url.length()>11
			&&url.substring(0,11).equalsIgnoreCase("JAVASCRIPT:"))
		{
			jsFlag=1;
			mode=absoluteMode;
			String script=url;
			boolean evaluated=false;
			try
			{
				Method windowMethod=null;
				Method evalMethod=null;
				Class c=Class.forName("netscape.javascript.JSObject");
				Method[] methods=c.getMethods();
				for(int m=0;m<methods.length;++m)
				{
					if(methods[m].getName().compareTo("eval")==0)
					{
						evalMethod=methods[m];
					} else if(methods[m].getName().compareTo("getWindow")==0)
					{
						windowMethod=methods[m];
					}
				}
				Object o=windowMethod.invoke(c,new Object[]{this});
				evalMethod.invoke(o,new Object[]{script});
				evaluated=true;
			}catch(InvocationTargetException e)
			{
			}catch(Exception e)
			{
			}
			if(evaluated) return;
		}
		// openInNewWindow overrides the target.
		if(openInNewWindow) frameName="_window";
		try
		{
			URL target;
			if(mode.charAt(0)=='r')
			{
				target=new URL(getDocumentBase(),url);
			} else
			{
				target=new URL(url);
			}
			if(jsFlag==0)
			{
				getAppletContext().showDocument(target,frameName);
				break;
			}
			getAppletContext().showDocument(target);
			break;
		}catch(IOException e)
		{
			break;
		}
		}
	case 23:
		{ // exécution d'un script précompilé
		// Clears the running and error state left by a previous script before evaluating
		// verifPool[arg].
		running=true;
		errorFlag=false;
		nullVerif.flow=0;
		verifPool[arg].evaluate(nullVerif);
		break;
		}
	// Stepping past the end lands on 0, not on the remainder: with 4 states, 3 plus 2 gives 0;
	// below 0 gives the last state.
	case 30:
		cur+=arg;
		if(cur>=count)
		{
			cur=0;
		}
		if(cur<0) cur=(short)(count-1);
		break;
	case 31:
		cur=(short)arg;
		break;
	default:
		break;
	}
	// A change also sets dirtyFlag so the frame is not treated as idle.
	if(cur!=nodes[0][10])
	{
		nodes[0][13]=cur;// appliqué au prochain rendu
		dirtyFlag=true;
	}
}
/**
 * Kind -4 builds a path node from pathStack minus its last count entries, resolved from the start
 * sprite; other kinds give null.
 */
ImageVerif makeVerif(int kind,int count)
{
	switch(kind)
	{
	case -4:
		{
		int[] args=copyPath(count);
		return new ImageVerif(0,null,3,args);
		}
	default:
		return(null);
	}
}
/**
 * Copies the first pathDepth-count entries of pathStack.
 */
int[] copyPath(int count)
{
	int n=pathDepth-count;
	int[] result=new int[n];
	for(int k=0;k<n;++k)
	{
		result[k]=pathStack[k];
	}
	return(result);
}

/**
 * Ends the thread by nulling animThread, stops and drops all clips, flushes buffers and images and
 * drops the state tables; start and the next paint then parse and load again.
 */
public void stop()
{
	stopped=true;
	paramBuffer=null;
	playing=false;
	initialized=false;
	if(animThread!=null)
	{
		animThread=null;
	}
	if(soundClips!=null)
	{
		for(int i=0;i<spriteCount;++i)
		{
			if(soundClips[i]!=null)
			{
				soundClips[i].stop();
				soundClips[i]=null;
			}
		}
	}
	if(audioSlots!=null)
	{
		for(int i=0;i<32;++i)
		{
			if(audioSlots[i]!=null)
			{
				audioSlots[i].stop();
				audioSlots[i]=null;
			}
		}
	}
	if(backBuffers!=null&&backBuffers[0]!=null)
	{
		if(backBuffers[0]!=null) backBuffers[0].flush();
		if(backBuffers[1]!=null) backBuffers[1].flush();
	}
	if(backGraphics!=null&&backGraphics[0]!=null)
	{
		backGraphics[0]=null;
		backGraphics[1]=null;
	}
	if(images!=null)
	{
		for(int i=0;i<imageCount;++i)
		{
			if(images[i]!=null) images[i].flush();
		}
	}
	if(spriteImages!=null)
	{
		for(int i=0;i<spriteCount;++i)
		{
			if(spriteImages[i]!=null) spriteImages[i].flush();
		}
	}
	if(frameImages!=null)
	{
		for(int i=0;i<frameCount;++i)
		{
			if(frameImages[i]!=null) frameImages[i].flush();
		}
	}
	pixelData=null;
	stateTables=null;
	transitionDests=null;
	transitionTable=null;
	frameTable=null;
	System.gc();
}
/**
 * Maps an angle in tenths of a degree to 0..3599; -450 gives 3150.
 */
public static int normalizeAngle(int angle)
{
	if(angle<0) angle=angle+3600*(-angle/3600+1);
	return(angle%3600);
}
/**
 * Next is the angle plus 900, a quarter turn, so sinNext equals cos and cosNext equals -sin of the
 * angle.
 */
void setRotation(int angle)
{
	int norm=angle;
	if(norm<0) norm+=3600*(-norm/3600+1);
	int idx=norm%3600;
	sinCurrent=sinTable[idx];
	cosCurrent=cosTable[idx];
	idx+=900;// décalage d'un quart de cercle
	if(idx>=3600)
	{
		idx-=3600;
	}
	sinNext=sinTable[idx];
	cosNext=cosTable[idx];
}
/**
 * x = (dx*cos - dy*sin)/1000 + cx and y = (dx*sin + dy*cos)/1000 + cy, rounded; at 900, offset
 * (10,0) lands at (cx, cy+10).
 */
void rotatePoint(int index,int centerX,int centerY,double dx,double dy)
{
	xPoints[index]=(int)((dx*cosCurrent+dy*cosNext)/1000+centerX+0.5);
	yPoints[index]=(int)((dx*sinCurrent+dy*sinNext)/1000+centerY+0.5);
}
/**
* Rendu pivoté d'une image à partir de ses pixels.
*/
public Image renderRotated(int angle,int imageId,int srcWidth,int srcHeight)
{
	// Builds a rotated copy of pixelData[imageId] by forward mapping: each source row is stepped
	// through the output along the rotated row direction, per-mille sine and (1-cos) accumulators
	// add the sideways steps, and a pixel is doubled where a step also moves sideways so gaps stay
	// filled. Zero pixels are skipped and stay transparent. Returns null when there are no pixels.
	if(pixelData[imageId]==null) return(null);
	int a=angle;
	if(a<0) a+=3600*(-a/3600+1);
	int rot=a%3600;
	// rot/450 is the eighth of a turn, choosing step directions; sine and cosine come from
	// rot%900, the angle within the quarter.
	int quadrant=rot/450;// huitième de tour
	int inQuad=rot%900;
	int sinV=sinTable[inQuad];
	int cosV=cosTable[inQuad];
	long lSin=sinV;
	long lCos=cosV;
	// The output size is the rotated bounding box plus a 6-pixel margin. Example: 30° with
	// srcWidth=100, srcHeight=40 gives (500*40+866*100)/1000+6 = 112.
	renderWidth=(int)((lSin*srcHeight+lCos*srcWidth)/1000L+6L);
	renderHeight=(int)((lCos*srcHeight+lSin*srcWidth)/1000L+6L);
	// In eighths 2, 3, 6 and 7 the box sides are swapped.
	if(quadrantFlip[quadrant]==0)
	{
		int swap=renderWidth;
		renderWidth=renderHeight;
		renderHeight=swap;
	}
	int[] pixels=new int[renderWidth*renderHeight];
	int baseOff,rowOff;
	// Offset of the source's first corner in the output, as a column and a row, per quarter turn.
	switch(quadrant/2)
	{
	case 0:
		baseOff=(int)(lSin*srcHeight/1000L);
		rowOff=0;
		break;
	case 1:
		baseOff=(int)((lCos*srcHeight+lSin*srcWidth)/1000L);
		rowOff=(int)(lSin*srcHeight/1000L);
		break;
	case 2:
		baseOff=(int)(lCos*srcWidth/1000L);
		rowOff=(int)((lCos*srcHeight+lSin*srcWidth)/1000L);
		break;
	case 3:
		baseOff=0;
		rowOff=(int)(lCos*srcWidth/1000L);
		break;
	default:
		return(null);
	}
	// Plus the 3-pixel margin on each axis.
	int startIdx=baseOff+(3+(rowOff+3)*renderWidth);
	// The step angle within the eighth, mirrored for odd eighths, drives the accumulators.
	int stepIdx=rot%450;
	if(quadrant%2!=0) stepIdx=(450-stepIdx);
	int stepSin=sinTable[stepIdx];
	int accX=0;
	int stepCos=1000-cosTable[stepIdx];
	int accY=0;
	int opp=quadrant+2;// direction perpendiculaire
	int dxA=dxTable[quadrant]+dyTable[quadrant]*renderWidth;
	int dyA=dxTable2[quadrant]+dyTable2[quadrant]*renderWidth;
	int dxB=dxTable[opp]+dyTable[opp]*renderWidth;
	int dyB=dxTable2[opp]+dyTable2[opp]*renderWidth;
	// Precomputed per source column: rowAdj1 adds a sideways step when the sine sum passes 1000,
	// rowAdj2 takes back one forward step when the (1-cos) sum does.
	int[] rowAdj1=new int[srcWidth];
	int[] rowAdj2=new int[srcWidth];
	int accA=0,accB=0;
	for(int c=0;c<srcWidth;++c)
	{
		rowAdj1[c]=0;
		if((accA+=stepSin)>=1000)
		{
			accA-=1000;
			rowAdj1[c]=dyA;
		}
		rowAdj2[c]=0;
		if((accB+=stepCos)>=1000)
		{
			accB-=1000;
			rowAdj2[c]=-dxA;
		}
	}
	int rowPos=startIdx;
	int srcPos=0;
	// Each source row starts one perpendicular step after the previous, with the same accumulators
	// correcting its start.
	for(int r=0;r<srcHeight;++r)
	{
		int rowCol=0;
		int rowAcc=0;
		int dst=rowPos;
		for(int c=0;c<srcWidth;++c)
		{
			if(pixelData[imageId][srcPos+c]!=0)
			{
				pixels[dst]=pixelData[imageId][srcPos+c];
				if(rowAdj1[c]!=0) pixels[dst+dxA]=pixelData[imageId][srcPos+c];
			}
			dst+=rowAdj2[c]+rowAdj1[c]+dxA;
		}
		if((accX+=stepSin)>=1000)
		{
			accX-=1000;
			rowPos+=dyB;
		}
		if((accY+=stepCos)>=1000)
		{
			accY-=1000;
			rowPos-=dxB;
		}
		rowPos+=dxB;
		srcPos+=srcWidth;
	}
	// The default RGB model makes zero pixels fully transparent.
	return(createImage(new MemoryImageSource(renderWidth,renderHeight,pixels,0,renderWidth)));
}
int returnValue(int value,String text)
{
	return(value);
}
/**
* Consommateur d'images (retouche des pixels) et noeud du langage de script.
*/
public class ImageVerif implements ImageConsumer
{
	/**
	 * Image role: index into the image arrays, kind 0 for a loaded image or 1 for a cached sprite
	 * render, and the size reported by the producer; the script role uses opType, value, flow,
	 * children, text, the arg arrays and target.
	 */
	int index,
		kind,
		width,height;
	int[] pixels;
	int attempts;// nombre de tentatives de chargement
	Image image;
	String imageName;
	boolean loaded=false;
	boolean applyFilter=true;
	int serial;
	public int opType;
	public String label;
	public int value;
	public int flow; // 0=normal, 1=continue, 2=break, 3=return
	private int extra;
	public ImageVerif[] children;
	private boolean deferred=false;
	public ImageVerif next;
	public String text;
	public int[] argKinds,argValues;
	public String argTexts[];
	public ImageVerif[] argVerifs;
	public ImageVerif target;

/**
 * Registers as consumer and starts production, so pixels arrive through setPixels; a null image
 * does nothing.
 */
public ImageVerif(int index,int kind,int attempts,Image image,String imageName,boolean applyFilter)
{
	pixels=null;
	this.index=index;
	this.kind=kind;
	this.attempts=attempts;
	this.image=image;
	this.imageName=imageName;
	this.applyFilter=applyFilter;
	if(this.image==null)
	{
		return;
	}
	if(this.image.getSource()!=null)
	{
		this.image.getSource().addConsumer(this);
		this.image.getSource().startProduction(this);
	}
}

public void imageComplete(int state)
{
	if(index<imageCount&&state==IMAGEERROR&&!imageLoaded[index])
	{ // erreur : nouvelle tentative de chargement
		image.getSource().removeConsumer(this);
		image.flush();
		images[index]=getImage(getDocumentBase(),imageName);
		// Retries at most five times: the consumer with attempts 6 gives up and shows error screen
		// 3.
		if(images[index]==null||attempts>5)
		{
			loadErrorKind=3;
			if(failedImageName==null) failedImageName=imageName;
			return;
		}
		new ImageVerif(index,0,attempts+1,images[index],imageName,applyFilter);
	}
	if(state==SINGLEFRAMEDONE||state==STATICIMAGEDONE)
	{
		// On completion a loaded image counts for the progress bar, and a cached render turns its
		// background colour transparent.
		if(kind==0) imageLoaded[index]=true;
		if(kind==1&&applyFilter)
		{ // la couleur de fond du rendu devient transparente
			int rgb=spriteColors[index].getRGB();
			int count=width*height;
			for(int k=0;k<count;++k)
			{
				if(pixels[k]==rgb)
					pixels[k]=0;
			}
		}
		int changed=0;
		// Only loaded images carry mode flags; renders have ids past imageModes.
		if(index<imageModes.length&&applyFilter)
		{
			if((imageModes[index][2]&1)>0)
			{ // tramage : un pixel sur deux transparent
				int row=0;
				int toggle=1;
				// With an even width the phase flips again at each row end, so rows alternate:
				// width 4 clears x 0,2 then 1,3.
				int evenWidth=width/2*2!=width?0:1;
				for(int y=0;y<height;++y)
				{
					for(int x=0;x<width;++x)
					{
						if(toggle!=0) pixels[row+x]=0;
						toggle=toggle!=0?0:1;
					}
					if(evenWidth!=0) toggle=toggle!=0?0:1;
					row+=width;
				}
				changed=1;
			}
			if((imageModes[index][2]&2)>0)
			{ // miroir horizontal
				int[] flipped=new int[width*height];
				int row=0;
				for(int y=0;y<height;++y)
				{
					for(int x=0;x<width;++x)
					{
						flipped[row+width-x-1]=pixels[row+x];
					}
					row+=width;
				}
				pixels=flipped;
				pixelData[index]=pixels;
				changed=1;
			}
			if(changed!=0)
			{
				images[index]=createImage(
					new MemoryImageSource(width,height,pixels,0,width));
			}
		}
	}
	image.getSource().removeConsumer(this);
}
public void setColorModel(ColorModel model)
{
}
/**
 * Records the size in both the shared table and this consumer; pixels are allocated from it later.
 */
public void setDimensions(int width,int height)
{
	imageSizes[index][0]=width;
	this.width=width;
	imageSizes[index][1]=height;
	this.height=height;
}
public void setHints(int hints)
{
}
/**
 * Copies palette-indexed pixels into pixelData when applyFilter is set; bytes are read as 0..255
 * and turned into RGB through the model.
 */
public void setPixels(int x,int y,int w,int h,
	ColorModel model,byte[] bytes,int off,int scan)
{
	if(!applyFilter) return;
	allocPixels();
	// scan is the length of one row; a call can bring h rows.
	int stride=scan*h;
	if(stride<1) stride=bytes.length;
	if(stride<1) return;
	int step=bytes.length/stride;
	int count=0;
	// A full-width block starting at x 0 fills rows from y in order.
	if(x==0&&w==width&&off==0)
	{
		int dst=y*width;
		for(int p=0;p<stride;p+=step)
		{
			int v=bytes[p];
			if(v<0) v+=256;
			pixels[dst++]=model.getRGB(v);
		}
		return;
	}
	// Otherwise each value goes to its row and column inside the block.
	for(int p=0;p<stride;p+=step)
	{
		int v=bytes[p];
		if(v<0) v+=256;
		int i=((count/w)+y)*width+(count%w)+x+off;
		pixels[i]=model.getRGB(v);
		++count;
	}
}
public void setPixels(int x,int y,int w,int h,
	ColorModel model,int[] ints,int off,int scan)
{
	if(!applyFilter) return;
	allocPixels();
	// scan is the length of one row; a call can bring h rows.
	int stride=scan*h;
	if(stride<1) stride=ints.length;
	if(stride<1) return;
	int step=ints.length/stride;
	int count=0;
	if(x==0&&w==width&&off==0)
	{
		int dst=y*width;
		for(int p=0;p<stride;p+=step)
		{
			// A step of 3 packs three ints as red, green and blue.
			if(step==1) pixels[dst++]=model.getRGB(ints[p]);
			if(step==3) pixels[dst++]=model.getRGB(ints[p]*256*256+ints[p+1]*256+ints[p+2]);
		}
		return;
	}
	for(int p=0;p<stride;p+=step)
	{
		pixels[((count/w)+y)*width+(count%w)+x+off]=
			model.getRGB(ints[p]);
		++count;
	}
}
/**
 * Allocates once, at width*height, sharing the array with pixelData.
 */
public void allocPixels()
{
	if(pixels!=null) return;
	pixelData[index]=new int[width*height];
	pixels=pixelData[index];
}
public void setProperties(Hashtable hashtable)
{
}
/**
 * Script value node or result record, numbered by serial.
 */
public ImageVerif(int value,String text,int opType,int[] argValues)
{
	this.serial=verifCount++;
	this.opType=opType;
	this.value=value;
	this.text=text;
	this.argValues=argValues;
}
/**
 * Snapshots a result record into a stored value: a variable reference is followed first, a plain
 * value is copied by evaluating into the new node, and a deferred array copies its elements
 * recursively. null gives an empty node.
 */
public ImageVerif(ImageVerif verif)
{
	this.serial=verifCount++;
	if(verif==null)
	{
		opType=12;
		return;
	}
	if(verif.opType==4)
	{ // référence à une variable
		verif=verifRefs[verif.value];
	}
	this.opType=verif.opType;
	deferred=false;
	this.value=verif.value;
	this.flow=verif.flow;
	if(!verif.deferred)
	{
		verif.evaluate(this);
		return;
	}
	if(verif.text!=null) this.text=verif.text;
	if(verif.children!=null)
	{
		int length=verif.children.length;
		this.children=new ImageVerif[length];
		for(int i=0;i<length;++i)
		{
			if(verif.children[i]!=null) this.children[i]=new ImageVerif(verif.children[i]);
		}
		return;
	}
}
/**
* Lecture d'un noeud de script dans les paramètres.
*/
public ImageVerif(int depth)
{
	// Reads one script node from the parameters, recursively reading its children. Types: 0 text,
	// 1 number, 2 boolean, 3 path, 4 variable, 5 binary operator, 6 operation, 7 array, 8 and 12
	// empty, 11 block; an unknown type sets errorFlag and stops the read.
	this.serial=verifCount++;
	opType=readInt();
	int i;
	switch(opType)
	{
	case 0: // texte
		text=readString();
		value=-2000000023;
		return;
	case 1: // nombre
		value=readInt();
		return;
	case 2: // booléen
		value=readInt()==1?1:0;
		return;
	case 3: // chemin de séquence
		{
		value=readInt();
		int argCount=readInt();
		argValues=new int[argCount];
		for(int k=0;k<argCount;++k)
		{
			argValues[k]=readInt();
		}
		i=0;
		break;
		}
	case 4: // variable
		value=readInt();
		flow=readInt();
		if(verifRefs[value]==null)
		{
			verifRefs[value]=new ImageVerif(0,null,1,null);
		}
		return;
	case 5: // expression binaire
		value=readInt();
		i=2;
		break;
	case 6: // opération
		value=readInt();
		flow=readInt();
		i=readInt();
		argKinds=new int[i];
		argValues=new int[i];
		argTexts=new String[i];
		argVerifs=new ImageVerif[i];
		break;
	case 7: // tableau
		deferred=true;
		value=readInt();
		// Of the three values read, the last is the array size and child count.
		value=readInt();
		value=readInt();
		if(maxLoopCount<=value) maxLoopCount=value+1;
		i=value;
		break;
	case 8:
		return;
	case 11: // bloc
		children=new ImageVerif[2];
		children[0]=new ImageVerif(depth+1);
		if(errorFlag) return;
		// An integer is read between the two statements; -2000000025 there means the block has
		// only one.
		children[1]=readInt()==-2000000025?
			null:
			new ImageVerif(depth+1);
		if(errorFlag) return;
		return;
	case 12:
		return;
	default:
		running=false;
		errorFlag=true;
		return;
	}
	children=new ImageVerif[i];
	for(int k=0;k<i;++k)
	{
		children[k]=new ImageVerif(depth+1);
		if(errorFlag)
		{
			running=false;
			return;
		}
	}
}
/**
 * Evaluates into verif and follows a variable or element reference to its value. Results:
 * -2000000020 error, which also sets the shared errorFlag so later evaluations fail at once until
 * action 23 clears it; -2000000023 text in verif.text; -2000000024 a reference; 19 a path in
 * verif.target.
 */
public int evaluate(ImageVerif verif)
{
	if(errorFlag) return(-2000000020);
	int res=evaluateInto(verif);
	if(res==-2000000020)
	{
		errorFlag=true;
	}
	if(errorFlag) return(-2000000020);
	int i=verif.redirectVerif(res,verif);
	if(i==-2000000020)
	{
		errorFlag=true;
	}
	if(errorFlag) return(-2000000020);
	return(i);
}
/**
 * Like evaluate but keeps a reference result, so assignment can see which slot to write.
 */
public int evaluateValue(ImageVerif verif)
{
	if(errorFlag) return(-2000000020);
	int res=evaluateInto(verif);
	if(res==-2000000020)
	{
		errorFlag=true;
	}
	if(errorFlag) return(-2000000020);
	return(res);
}
public int evaluateInto(ImageVerif verif)
{
	int res=0;
	int rhsVal=-2000000020;
	String lhsText=null;
	String rhsText=null;
	boolean flag=false;
	int handled=0;
	// The record takes this node's type; stale children and text are cleared first.
	verif.opType=this.opType;
	verif.deferred=deferred;
	verif.children=null;
	verif.text=null;
	ImageVerif[] childVerifs=null;
	switch(this.opType)
	{
	case 0:
		verif.text=text;
		return(-2000000023);
	case 1:
	case 2:
		return(verif.value=this.value);
	// A path node passes itself on as target.
	case 3:
		target=this;
		verif.opType=19;
		verif.target=target;
		return(19);
	// A variable yields a reference into verifRefs at its index.
	case 4:
		lastRefIndex=this.value;
		verif.children=verifRefs;
		verif.value=this.value;
		return(-2000000024);
	case 5:
		{
		lastRefIndex=-2000000020;
		int lhsVal=children[0].evaluateValue(verif);
		if(this.value==11)
		{ // affectation
			// The left side must be a reference; the value goes into a new slot, or is copied
			// field by field into the existing one, so holders of that slot see the change.
			if(lhsVal!=-2000000024) return(-2000000020);
			ImageVerif[] verifChildren=verif.children;
			int slotVal=verif.value;
			int gotVal=children[1].evaluate(verif);
			if(verifChildren[slotVal]==null)
			{
				verifChildren[slotVal]=new ImageVerif(verif);
			} else
			{
				ImageVerif slot=verifChildren[slotVal];
				slot.opType=verif.opType;
				slot.value=verif.value;
				slot.flow=verif.flow;
				slot.text=verif.text;
				slot.children=verif.children;
				slot.target=verif.target;
			}
			return(gotVal);
		}
		// Otherwise the left side is dereferenced and its type drives the operator.
		int redirected=verif.redirectVerif(lhsVal,verif);
		int lhsType=verif.opType;
		if(redirected==-2000000020) return(-2000000020);
		if(redirected==-2000000023)
		{
			lhsText=verif.text;
		}
		if(lhsType==7)
		{
			childVerifs=verif.children;
		}
		// And (16) and or (17) evaluate their right side lazily below; a text left side turns a
		// number or boolean right side into text, so 'n=' plus 3 gives 'n=3'.
		if(this.value!=16&&this.value!=17&&children[1]!=null)
		{
			rhsVal=children[1].evaluate(verif);
			if(rhsVal==-2000000020)
			{
				return(-2000000020);
			}
			if(rhsVal==-2000000023)
			{
				rhsText=verif.text;
			} else if(lhsType==0)
			{
				if(verif.opType==2)
				{
					rhsText=rhsVal==1?"true":"false";
				} else
				{
					rhsText=Integer.toString(rhsVal);
				}
			}
		}
		// Indexing an array yields an element reference of type 17.
		if(this.value==12)
		{ // accès à un élément de tableau
			if(verif.opType!=1) return(-2000000020);
			if(lhsType!=7) return(-2000000020);
			verif.children=childVerifs;
			verif.value=rhsVal;
			verif.opType=17;
			return(-2000000024);
		}
		verif.opType=lhsType;
		switch(lhsType)// type du membre de gauche
		{
		case 0:
			{ // texte
			if(lhsText==null) return(-2000000020);
			String textResult=null;
			int intResult=-2000000020;
			// Text operators: 0 concatenates, 3 gives the character code at an index or -1
			// outside, 21 and 22 compare.
			switch(this.value)
			{
			case 0:
				textResult=lhsText+rhsText;
				handled=1;
				break;
			case 3:
				if(rhsVal>=0&&rhsVal<lhsText.length())
				{
					intResult=lhsText.charAt(rhsVal);
				} else
				{
					intResult=-1;
				}
				handled=1;
				break;
			case 21:
				flag=lhsText.equals(rhsText);
				handled=1;
				break;
			case 22:
				flag=!lhsText.equals(rhsText);
				handled=1;
				break;
			default:
				break;
			}
			if(handled==0)
			{
				return(-2000000020);
			}
			if(textResult!=null)
			{
				verif.text=textResult;
				return(-2000000023);
			}
			if(intResult!=-2000000020)
			{
				verif.opType=1;
				verif.value=intResult;
				return(intResult);
			}
			verif.opType=2;
			return(verif.value=flag?1:0);
			}
		case 1:
			{ // nombre
			int intResult=-2000000020;
			// Number operators: 0 add, 1 and 20 subtract, 2 multiply, 3 divide and 4 remainder, a
			// zero divisor being an error, 6, 7, 14 and 15 compare, 21 and 22 test equality.
			switch(this.value)
			{
			case 0:
				intResult=redirected+rhsVal;
				handled=1;
				break;
			case 1:
			case 20:
				intResult=redirected-rhsVal;
				handled=1;
				break;
			case 2:
				intResult=redirected*rhsVal;
				handled=1;
				break;
			case 3:
				if(rhsVal==0) return(-2000000020);
				intResult=redirected/rhsVal;
				handled=1;
				break;
			case 4:
				if(rhsVal==0) return(-2000000020);
				intResult=redirected%rhsVal;
				handled=1;
				break;
			case 6:
				flag=redirected<rhsVal;
				handled=1;
				break;
			case 7:
				flag=redirected>rhsVal;
				handled=1;
				break;
			case 8:
				// 8 ignores the left value: true when the right one is not 1.
				flag=rhsVal!=1;
				handled=1;
				break;
			case 14:
				flag=redirected>=rhsVal;
				handled=1;
				break;
			case 15:
				flag=redirected<=rhsVal;
				handled=1;
				break;
			// 18 and 19 write rhsVal plus or minus 1 to the variable last read; the result is that
			// new value when the left value is 0, else rhsVal.
			case 18: // incrémentation
				if(lastRefIndex!=-2000000020)
				{
					verifRefs[lastRefIndex].value=rhsVal+1;
				}
				intResult=rhsVal;
				if(redirected==0)
				{
					intResult++;
				}
				handled=1;
				break;
			case 19: // décrémentation
				if(lastRefIndex!=-2000000020)
				{
					verifRefs[lastRefIndex].value=rhsVal-1;
				}
				intResult=rhsVal;
				if(redirected==0)
				{
					intResult--;
				}
				handled=1;
				break;
			case 21:
				flag=redirected==rhsVal;
				handled=1;
				break;
			case 22:
				flag=redirected!=rhsVal;
				handled=1;
				break;
			default:
				break;
			}
			if(handled==0)
			{
				return(-2000000020);
			}
			if(intResult!=-2000000020)
			{
				verif.value=intResult;
				return(intResult);
			}
			verif.opType=2;
			return(verif.value=flag?1:0);
			}
		case 2:
			{ // booléen
			// Any value other than 1 is false.
			int lhsBool=redirected!=1?0:1;
			int result;
			switch(this.value)
			{
			case 16:
				result=lhsBool==0?0:children[1].evaluate(verif)!=1?0:1;
				break;
			case 17:
				result=lhsBool!=0?1:children[1].evaluate(verif)!=1?0:1;
				break;
			case 21:
				result=redirected!=rhsVal?0:1;
				break;
			case 22:
				result=redirected==rhsVal?0:1;
				break;
			default:
				return(-2000000020);
			}
			return(verif.value=result!=0?1:0);
			}
		default:
			return(-2000000020);
		}
		}
	case 6:
		{ // opération : les arguments sont évalués d'abord
		int argCount=0;
		int op=this.value;
		// Loops and conditionals evaluate their own children; other operations record each
		// argument's type, value, text and path.
		if(children!=null&&op!=0&&op!=1)
		{
			argCount=children.length;
			for(int k=0;k<argCount;++k)
			{
				if(children[k]==null)
				{
					return(-2000000020);
				}
				res=children[k].evaluate(verif);
				argKinds[k]=verif.opType;
				argValues[k]=verif.value;
				argTexts[k]=verif.text;
				argVerifs[k]=verif.target;
			}
		}
		verif.opType=1;
		verif.value=0;
		switch(op)
		{
		// Children are init, condition, step, body; break and return end the loop, and more than
		// maxLoopCount turns is an error.
		case 0:
			{ // boucle for
			int loops=0;
			children[0].evaluate(verif);
			while(children[1].evaluate(verif)==1)
			{
				res=children[3].evaluate(verif);
				if(verif.flow==3)
				{
					break;
				}
				if(verif.flow==2)
				{
					verif.flow=0;
					break;
				}
				verif.flow=0;
				loops++;
				if(loops>maxLoopCount)
				{
					return(-2000000020);
				}
				children[2].evaluate(verif);
			}
			return(res);
			}
		case 1: // if/else
			if(children[0].evaluate(verif)==1)
			{
				return(children[1].evaluate(verif));
			}
			if(children.length>2)
			{
				return(children[2].evaluate(verif));
			}
			return(0);
		case 4:
			verif.flow=2;
			return(0);
		case 5:
			verif.flow=1;
			return(0);
		case 6:
			verif.flow=3;
			verif.opType=12;
			return(0);
		case 7:
		case 8:
		case 9:
		case 10:
			{
			// The argument is the second value, else the first, else the operation number.
			int action=opCodes[op-7];
			if(argCount>0)
			{
				op=argValues[0];
			}
			if(argCount>1)
			{
				op=argValues[1];
			}
			runAction(-1,action,op,null);
			break;
			}
		// 11 returns the current drawing's state.
		case 11:
			return(verif.value=runAction(-1,-2,0,null));
		case 12:
		case 13:
		case 14:
		case 15:
			{
			// The same actions, on the drawing a path argument resolves to.
			int action=opCodes[op-12];
			if(argCount>1)
			{
				op=argValues[1];
			}
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			runAction(argValues[0],action,op,null);
			break;
			}
		case 16:
			{
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			return(verif.value=runAction(argValues[0],-2,0,null));
			}
		case 17:
			{
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			runAction(argValues[0],-3,0,argTexts[1]);
			break;
			}
		// 18 plays and 19 loops the clip named by argument 0 in slot argument 1; 20 stops slot
		// argument 0.
		case 18:
		case 19:
			playSound(op,argTexts[0],argValues[1]);
			break;
		case 20:
			playSound(op,null,argValues[0]);
			break;
		case 22:
			{ // nombre aléatoire entre deux bornes
			float nextFloat=RANDOM.nextFloat();
			int low=argValues[0];
			int high=argValues[1];
			if(low!=-2000000020&&high!=-2000000020)
			{
				if(high<low)
				{
					int swap=high;
					high=low;
					low=swap;
				}
				// Bounds are inclusive and may come in either order: 3 and 5 give 3, 4 or 5.
				return(verif.value=(int)(nextFloat*(high-low+1))+low);
			}
			return(-2000000020);
			}
		case 23: // conversion en texte
			switch(argKinds[0])
			{
			case 0:
				verif.text=argTexts[0];
				break;
			case 1:
				verif.text=Integer.toString(argValues[0]);
				break;
			case 2:
				verif.text="false";
				if(argValues[0]==1)
				{
					verif.text="true";
				}
				break;
			default:
				break;
			}
			verif.opType=0;
			return(-2000000023);
		case 24:
			{ // création d'un tableau
			verif.opType=7;
			int size=argValues[0];
			if(size<0)
			{
				return(-2000000020);
			}
			// Elements start as number nodes.
			verif.children=new ImageVerif[size];
			for(int k=0;k<size;++k)
			{
				verif.children[k]=new ImageVerif(0,null,1,null);
			}
			if(maxLoopCount<=size)
			{
				maxLoopCount=size+1;
			}
			return(-2000000024);
			}
		case 26:
			{
			int size=argValues[0];
			if(maxLoopCount<=size)
			{
				maxLoopCount=size+1;
			}
			return(0);
			}
		// 27 opens the URL in argument 0 through action 22.
		case 27:
			{
			runAction(-1,22,0,argTexts[0]);
			return(0);
			}
		// 28 gives the dropped zone name of the path's node, or '*' when there is none.
		case 28:
			{
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			int strIdx=runAction(argValues[0],-28,0,null);
			verif.text=strIdx<0?"*":strings[strIdx];
			verif.opType=0;
			return(-2000000023);
			}
		// 29 enables or disables dragging of the path's node.
		case 29:
			{
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			runAction(argValues[0],-29,argValues[1],null);
			return(0);
			}
		// 30 gives a path to the drawing whose action is running.
		case 30:
			verif.target=makeVerif(-4,1);
			verif.opType=19;
			return(19);
		// 31 replaces the image of the path's node.
		case 31:
			{
			ImageVerif ref=argVerifs[0];
			if(ref==null)
			{
				return(0);
			}
			argValues[0]=ref.resolveVerif(verif);
			runAction(argValues[0],-4,0,argTexts[1]);
			break;
			}
		default:
			break;
		}
		break;
		}
	// A deferred array is copied on each evaluation, giving fresh elements.
	case 7:
		if(!deferred)
		{
			verif.children=children;
		} else
		{
			verif.children=new ImageVerif(this).children;
		}
		verif.value=-1;
		return(-2000000024);
	case 8:
		return(0);
	// A block stops after its first statement when that sets a flow.
	case 11:
		verif.flow=0;
		res=children[0].evaluate(verif);
		if(verif.flow!=0) return(res);
		if(children[1]!=null)
		{
			res=children[1].evaluate(verif);
		}
		break;
	case 12:
		return(0);
	case 19:
		verif.opType=19;
		verif.target=target;
		return(19);
	default:
		return(-2000000020);
	}
	return(res);
}
/**
 * Resolves a path node, or a record holding one, into a pathCache slot; failure sets errorFlag.
 */
int resolveVerif(ImageVerif verif)
{
	switch(opType)
	{
	case 3:
		{
		verif.opType=1;
		int slot=traverseSequence(value,argValues,verif);
		if(slot<0)
		{
			errorFlag=true;
			return(-2000000020);
		}
		verif.value=slot;
		return(slot);
		}
	case 19:
		return(target.resolveVerif(verif));
	default:
		return(-1);
	}
}
/**
 * Dereferences a result record of type 4 or 17 by evaluating the stored element into it; other
 * records return res as is, and an out-of-range index is an error.
 */
int redirectVerif(int res,ImageVerif verif)
{
	if(opType!=4&&opType!=17)
	{
		return(res);
	}
	if(value>=0&&value<children.length)
	{
		return(children[value].evaluate(this));
	}
	return(-2000000020);
}
}
}
