import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of shared/JOBS.md through the applet as its host drives it, then the faults mended in the
 * jobs it rests on. PARAMS are written with Host.enc: definitions read id, kind, then the kind's ints;
 * a drawing reads mode, states, transitions, origin, node count, then per node flags,
 * [condition], arc count, sprite, x, y, z and the arcs (state, field, value).
 */
class readanimTest
{
	static final int WHITE=0xffffff,RED=0xff0000,BLUE=0x0000ff,GREEN=0x00a000,BLACK=0;
	/** colours 0 white (background), 1 red, 2 blue, 3 green, 4 black */
	static final Object[] COLOURS={5,255,255,255,255,0,0,0,0,255,0,160,0,0,0,0};
	@TempDir
	Path dir;
	Host host;

	@AfterEach
	void close() throws Exception
	{
		// host stays null in tests that never start a Host.
		if(host!=null) host.close();
	}

	int pixel(int x,int y)
	{
		return(host.pixel(x,y));
	}

	boolean any(int x0,int y0,int x1,int y1,int rgb)
	{
		for(int y=y0;y<y1;++y) for(int x=x0;x<x1;++x) if(pixel(x,y)==rgb) return(true);
		return(false);
	}

	List<String> sound(String name)
	{
		// An unknown clip gives an empty list, so size and contains checks need no null test.
		return(host.sounds.getOrDefault(name,List.of()));
	}

	/** The animation rendered its last change and waits at the pause rate. */
	boolean idle()
	{
		return(host.applet.sleepMillis==48);
	}

	/** Presses on x0,y0, drags once the press started a drag, and releases on x1,y1. */
	void drop(int x0,int y0,int x1,int y1) throws Exception
	{
		host.mouse(MouseEvent.MOUSE_PRESSED,x0,y0);
		// Polling on the event thread ensures the press has been handled before the single drag
		// event jumps straight to x1,y1.
		Host.until("a drag",()->host.applet.dragSprite>=0);
		host.mouse(MouseEvent.MOUSE_DRAGGED,x1,y1);
		host.mouse(MouseEvent.MOUSE_RELEASED,x1,y1);
	}

	/** A script as an arc value: -2, then its length and its chars. */
	static Object[] script(Object... tree)
	{
		// The tree is encoded to a string first, so a script travels as a string value.
		return(new Object[]{-2,Host.enc(tree)});
	}

	static Object[] block(Object[] first,Object[] second)
	{
		return(new Object[]{11,first,0,second});
	}

	/** Operation op of the script language on its arguments. */
	static Object[] op(int op,Object[]... args)
	{
		return(new Object[]{6,op,0,args.length,args});
	}

	/** for(v=0;v<n;v=v+1) body */
	static Object[] loop(Object[] v,int n,Object[] body)
	{
		// The four arguments are, in order, the initialisation, the test, the step and the body.
		return(op(0,new Object[]{5,11,v,1,0},new Object[]{5,6,v,1,n},new Object[]{5,11,v,5,0,v,1,1},body));
	}

	static Object[] path(int restart,int... nodes)
	{
		Object[] tree={3,restart,nodes.length,new Object[nodes.length]};
		// The node numbers are boxed into an Object[] because enc splices only Object[] and casts
		// any other non-String to Integer, so an int[] would throw.
		for(int k=0;k<nodes.length;++k) ((Object[])tree[3])[k]=nodes[k];
		return(tree);
	}

	// job 1
	@Test
	void playsAnInterpolatedClockAndText() throws Exception
	{
		host=new Host(dir).start(100,60,
			2,0,0,":#",2,14,"HHHH",0,COLOURS,1,0,4,11,1,
			-1,3,1,0,100,4,4,2,
			1,11,0,3,2,0,0,2, 1,1,2,0,0,0,2,1,40, 0,0,3,0,30,1,
			0,0, 2,4,10,10,1, 3,2,60,20,1,0,1);
		Host.until("the rect between its keyframes",()->pixel(25,5)==RED&&pixel(5,5)==WHITE);
		Host.until("the rect at its last keyframe",()->pixel(45,5)==RED);
		Host.until("the text",()->any(0,30,60,50,BLACK));
	}

	// job 2
	@Test
	void showsProgressThenDrawsPlainScaledMirroredAndDitheredBitmaps() throws Exception
	{
		host=new Host(dir);
		host.png("a.png",10,10,RED,RED);
		host.png("b.png",20,10,GREEN,BLUE);
		host.png("c.png",10,10,BLACK,BLACK);
		CountDownLatch gate=new CountDownLatch(1);
		host.pictures.put("slow",Host.picture(4,4,0,0,4,4,GREEN,false,gate));
		host.start(120,50,
			0,4,"#a.png","slow",":b.png",";c.png",COLOURS,0,
			-1,3,1,0,100,5,5,4,
			1,11,1,1,4,0,0,4, 0,0,2,0,0,0, 0,2,2,20,0,1,0,5,200,0,8,200, 0,0,3,50,0,2, 0,0,4,80,0,3,
			0,0, 2,1,10,10,0, 3,101,20,10,2, 4,101,10,10,3);
		Host.until("3 of 4 images on the progress bar, '#' image drawn",
			()->pixel(14,25)==BLACK&&pixel(100,25)==WHITE&&pixel(1,31)==RED);
		// Until this point "slow" cannot finish, which holds the progress bar at 3 of 4.
		gate.countDown();
		Host.until("the bitmaps",()->pixel(5,5)==RED&&pixel(35,15)==RED&&pixel(52,5)==BLUE&&pixel(68,5)==GREEN
			&&pixel(80,0)==WHITE&&pixel(81,0)==BLACK&&pixel(80,1)==BLACK);
	}

	// job 3
	@Test
	void showsTheErrorScreenNamingAMissingImage() throws Exception
	{
		host=new Host(dir).start(300,80,
			0,1,"missing.png",COLOURS,0,
			-1,3,1,0,100,2,2,0,
			1,11,0,1,0,0,0,0, 0,0);
		Host.until("the error screen",()->host.applet.loadErrorKind==3&&any(10,56,200,68,BLACK));
		assertEquals("missing.png",host.applet.failedImageName);
	}

	// job 4
	@Test
	void rotatesATransparentRenderAndALine() throws Exception
	{
		host=new Host(dir).start(140,60,
			0,0,COLOURS,0,
			-1,3,1,0,100,4,4,2,
			1,11,1,1,2,0,0,2, 0,1,2,20,30,0,0,6,900, 0,1,3,80,30,1,0,6,900,
			0,0, 2,104,40,10,1, 3,3,40,0,3);
		Host.until("a vertical bar and line",()->pixel(40,20)==RED&&pixel(25,35)==WHITE&&pixel(100,20)==GREEN&&pixel(85,30)==WHITE);
		assertFalse(any(20,0,60,60,BLUE),"the render's background is keyed out");
	}

	// job 5, and the scratch image made again for a picture of another size
	@Test
	void showsImagesOnDemandAndPreloadsTheNext() throws Exception
	{
		host=new Host(dir);
		host.png("p1.png",40,20,RED,RED);
		host.png("p2.png",30,30,BLUE,BLUE);
		host.start(60,40,
			2,0,0,"p2.png",0,0,"p1.png",2,"?p1.png","?p2.png",COLOURS,0,
			-1,3,1,0,100,4,4,1,
			1,11,0,2,1,0,0,1, 0,1,2,0,0,0,1,0,3,
			0,0, 2,22,40,20,0,0, 3,22,30,30,1,1);
		Host.until("the first picture",()->pixel(5,5)==RED);
		Host.until("the whole second picture",()->pixel(15,25)==BLUE);
		assertEquals(List.of("p1.png","p2.png"),host.requested.subList(0,2));
	}

	// job 6
	@Test
	void buttonHoversPressesAndShowsTheHand() throws Exception
	{
		host=new Host(dir).start(80,50,
			0,0,COLOURS,0,
			-1,3,1,0,100,6,6,2,
			1,11,1,1,1,0,0,1, 0,0,2,0,0,0,
			2,11,3,3,1,0,0,1, 2,3,3,0,0,0,0,4,2,1,0,4,2,0,5,
			0,0, 3,4,60,20,1, 4,4,60,20,2, 5,4,60,20,3);
		Host.until("the button",()->pixel(5,5)==RED&&!any(16,25,34,44,BLACK));
		host.mouse(MouseEvent.MOUSE_MOVED,30,18);
		Host.until("hover and the hand",()->pixel(5,5)==BLUE&&any(16,25,34,44,BLACK));
		host.mouse(MouseEvent.MOUSE_PRESSED,30,18);
		Host.until("pressed",()->pixel(5,5)==GREEN);
	}

	// job 7, and a click's state change shown while nothing else moves
	@Test
	void stopsOnAStateChangeAndGoesToTheNextStateOnAClick() throws Exception
	{
		host=new Host(dir).start(80,30,
			0,0,COLOURS,0,
			-1,3,1,0,100,6,6,3,
			1,11,0,3,3,0,0,3, 0,2,2,0,0,0,1,0,3,2,0,4, 0,1,0,0,0,1,1,4,1, 2,1,5,50,0,2,0,4,5,
			0,0, 2,4,40,20,1, 3,4,40,20,2, 4,4,40,20,3, 5,4,10,10,4);
		Host.until("stopped on state 1",()->idle()&&pixel(5,5)==BLUE);
		host.click(55,5);
		Host.until("state 2",()->pixel(5,5)==GREEN);
	}

	// job 8, and links to "www." addresses
	@Test
	void opensLinksFromAnActionAndFromAScript() throws Exception
	{
		host=new Host(dir).start(40,40,
			6,0,0,"r",0,0,"page.html",0,0,"frameA",0,0,"www.example.org/z.html%top",0,0,"sub/p.html",0,0,"http://h.example/x.html",
			0,COLOURS,0,
			-1,3,1,0,100,2,2,1,
			1,11,0,3,1,0,0,1, 0,2,0,0,0,0,1,4,-10,2,4,
			script(block(op(27,new Object[]{0,3}),block(op(27,new Object[]{0,4}),op(27,new Object[]{0,5})))),
			0,0);
		Host.until("four links",()->host.shown.size()>=4);
		String base=dir.toUri().toURL().toString();
		assertEquals(List.of(base+"page.html frameA","http://www.example.org/z.html top",base+"sub/p.html _self",
			"http://h.example/x.html _self"),host.shown.subList(0,4));
	}

	// job 9: "***" anywhere, "*" any zone, otherwise a part of the zone's name
	@Test
	void dropsWhereTheConditionAllowsAndSendsRefusedDropsBack() throws Exception
	{
		host=new Host(dir).start(200,60,
			5,0,0,"***",0,0,"*",0,0,"lef",0,0,"left",0,0,"right",0,COLOURS,0,
			-1,3,1,601,100,7,7,5,
			1,11,1,1,5,0,0,5, 0,0,0,2,0,0,0, 0,1,0,3,0,20,1, 0,2,0,4,0,40,2, 0,-1,0,5,100,0,3, 0,-1,0,6,150,0,4,
			0,0, 2,4,10,10,1, 3,4,10,10,2, 4,4,10,10,3, 5,23,40,40,0,3, 6,23,40,40,0,4);
		drop(5,5,55,5);
		Host.until("kept outside the zones",()->idle()&&pixel(55,5)==RED&&pixel(5,5)==WHITE);
		drop(5,25,155,25);
		Host.until("kept in zone right",()->idle()&&pixel(155,25)==BLUE&&pixel(5,25)==WHITE);
		drop(5,45,165,35);
		Host.until("sent back from zone right",()->idle()&&pixel(5,45)==GREEN&&pixel(165,35)!=GREEN);
	}

	// job 10, and flow reset between scripts: the second one's for loop follows a return
	@Test
	void runsScriptsThatLoopAndReplaceTexts() throws Exception
	{
		Object[] s={4,0,0},i={4,1,0},j={4,2,0};
		host=new Host(dir).start(60,40,
			3,0,14,"x",0,14,"y",0,0,":#",0,COLOURS,1,2,4,9,0,
			-1,3,1,0,100,4,4,3,
			1,11,0,3,3,0,0,3, 0,0,2,0,0,0, 0,0,3,0,20,1, 0,2,0,0,0,2,1,4,
			script(block(new Object[]{5,11,s,0,-1},block(
				loop(i,5,new Object[]{5,11,s,5,0,s,i}),
				block(op(17,path(0,0),s),op(6))))),
			2,4,script(loop(j,5,op(17,path(0,1),op(23,j)))),
			0,0, 2,2,60,20,1,0,0, 3,2,60,20,1,0,1);
		// The first text collects i from 0 to 4 ("01234"); the second is replaced five times,
		// ending with "4".
		Host.until("both texts replaced",()->host.applet.strings!=null&&"01234".equals(host.applet.strings[0])&&"4".equals(host.applet.strings[1]));
	}

	// a mode 1 sub-drawing shows its parent's state of the same frame
	@Test
	void modeOneDrawingShowsItsParentsCurrentState() throws Exception
	{
		Set<Integer> seen=new HashSet<>();
		host=new Host(dir).start(40,20,
			0,0,COLOURS,0,
			-1,3,1,0,100,7,7,3,
			1,11,0,4,2,0,0,2, 0,3,3,0,0,0,1,0,4,2,0,5,3,0,6, 0,0,2,20,0,1,
			2,11,1,4,1,0,0,1, 0,3,3,0,0,0,1,0,4,2,0,5,3,0,6,
			0,0, 3,4,10,10,1, 4,4,10,10,2, 5,4,10,10,3, 6,4,10,10,4);
		Host.until("the four states in both",()->{
			int parent=pixel(5,5);
			// -1 means no buffer yet, and white is the background before a node is drawn.
			if(parent==-1||parent==WHITE) return(false);
			// Inside the polled condition, a mismatch fails the test at once instead of waiting
			// for the timeout.
			assertEquals(parent,pixel(25,5),"the sub-drawing's colour");
			seen.add(parent);
			return(seen.size()==4);
		});
	}

	// the loop limit of scripts (100), and raising it
	@Test
	void stopsLoopsPastTheirLimitUnlessRaised() throws Exception
	{
		Object[] i={4,0,0};
		host=new Host(dir).start(60,40,
			3,0,14,"a",0,14,"b",0,0,":#",0,COLOURS,1,2,4,9,0,
			-1,3,1,0,100,4,4,4,
			1,11,0,3,4,0,0,4, 0,0,2,0,0,0, 0,0,3,0,20,1, 0,2,0,0,0,2,1,4,script(loop(i,150,op(17,path(0,0),op(23,i)))),
			2,4,script(block(op(26,new Object[]{1,200}),loop(i,150,op(17,path(0,1),op(23,i))))), 0,1,0,0,0,3,2,4,1,
			0,0, 2,2,60,20,1,0,0, 3,2,60,20,1,0,1);
		// The default limit ends the first loop short of 150; with the limit raised to 200, the
		// second reaches 149, its last i.
		Host.until("both loops run",()->idle()&&"100".equals(host.applet.strings[0])&&"149".equals(host.applet.strings[1]));
	}

	// job 11
	@Test
	void playsSoundsWhenTheirStateComesAndStopsThemWhenReplaced() throws Exception
	{
		host=new Host(dir).start(40,40,
			2,0,0,"once.au",0,0,"loop.au",0,COLOURS,0,
			-1,3,1,0,100,4,4,2,
			1,11,0,2,2,0,0,2, 0,1,2,0,0,0,1,0,0, 0,1,3,0,0,1,1,0,0,
			0,0, 2,20,0,9, 3,20,1,0);
		Host.until("both sounds played and stopped",()->sound("once.au").size()>=2&&sound("loop.au").size()>=2);
		assertEquals(List.of("play","stop"),sound("once.au").subList(0,2));
		assertEquals(List.of("loop","stop"),sound("loop.au").subList(0,2));
	}

	// job 12, and start() after stop() plays the animation again
	@Test
	void stopEndsTheThreadAndTheSoundsAndStartPlaysAgain() throws Exception
	{
		host=new Host(dir);
		host.png("a.png",10,10,RED,RED);
		host.start(40,40,
			1,0,0,"loop.au",1,"a.png",COLOURS,0,
			-1,3,1,0,100,5,5,3,
			1,11,0,1,3,0,0,3, 0,0,2,0,0,0, 0,0,3,0,0,1, 0,0,4,20,0,2,
			0,0, 2,20,0,0, 3,1,10,10,0, 4,23,10,10,0,-1);
		Host.until("the sound looping",()->host.applet.animThread!=null&&sound("loop.au").contains("loop"));
		// The old thread is kept to check that it ends and that start() makes a different one.
		Thread thread=host.applet.animThread;
		Host.onEdt(()->{
			host.applet.stop();
			host.frame.setVisible(false);
			return null;
		});
		Host.until("the thread's end",()->!thread.isAlive());
		// The first call was the loop seen above, so the second must be the stop.
		assertEquals("stop",sound("loop.au").get(1));
		Host.onEdt(()->{
			host.applet.start();
			host.frame.setVisible(true);
			return null;
		});
		Host.until("the image loaded again and drawn, and only the drop zone drawn since",
			()->host.requested.size()==2&&pixel(5,5)==RED&&host.applet.nextHitId==1002&&host.applet.hitRects.size()==1);
		Host.until("a new thread and the sound looping again",
			()->host.applet.animThread!=null&&host.applet.animThread!=thread&&sound("loop.au").equals(List.of("loop")));
	}

	// readInt, read as its comment describes: '#'=1, "j#"=20, a ' ' negates, several base-20 digits
	@Test
	void readsNumbersWithTheAlphabetOfReadIntsComment() throws Exception
	{
		Host reader=new Host(dir);
		// "j#" reads as 0+1×20 = 20 and "y/" as 15+12×20 = 255.
		reader.params="!"+"!"+"#"+"j#"+"y/"+"#"+"!"+" #"+"%"+" $"+"!"+"y/"+"#"+"#"+"!"+"!"+"!"+"!";
		reader.applet.setStub(reader);
		// Only the parameters are parsed, with no frame or thread; reader is not stored in host,
		// so close() skips it.
		reader.applet.parseParams();
		assertEquals(new Color(20,255,1),reader.applet.colors[0]);
		assertEquals(-2,reader.applet.hudStyle);
		assertEquals(255,reader.applet.frameDelay);
		assertEquals(1,reader.applet.spriteCount);
	}

	// text at 200% gets twice its real size; a font coded ":"+6 is Courier
	@Test
	void scalesTextFromItsRealSizeAndNamesCourier() throws Exception
	{
		host=new Host(dir).start(220,70,
			3,0,0,":#",0,0,":)",0,30,"MMMMMMMM",0,COLOURS,2,0,4,9,0,1,4,9,0,
			-1,3,1,0,100,3,3,1,
			1,11,1,1,1,0,0,1, 0,2,2,0,0,0,0,5,200,0,8,200,
			0,0, 2,2,0,0,1,0,2);
		int width=host.applet.getFontMetrics(new Font("SansSerif",0,24)).stringWidth("MMMMMMMM");
		Host.until("the text",()->any(0,40,220,62,BLACK));
		int right=Host.onEdt(()->{
			int last=0;
			for(int x=0;x<220;++x) if(any(x,40,x+1,62,BLACK)) last=x;
			return(last);
		});
		assertTrue(Math.abs(right-width)<=6,right+" for "+width);
		FontMetrics courier=host.applet.getFontMetrics(host.applet.fonts[1]);
		// Courier is monospaced, so 'M' and 'i' have the same width.
		assertEquals(courier.charWidth('M'),courier.charWidth('i'));
	}

	// a rotated node whose sprite changes draws the new sprite
	@Test
	void rotatedNodeRendersItsNewSprite() throws Exception
	{
		host=new Host(dir).start(80,80,
			0,0,COLOURS,0,
			-1,3,1,0,100,4,4,2,
			1,11,0,2,2,0,0,2, 0,2,2,20,20,0,0,6,900,1,0,3, 0,1,0,0,0,1,1,4,1,
			0,0, 2,104,40,40,1, 3,106,40,40,1);
		Host.until("the rotated oval",()->idle()&&pixel(40,40)==RED&&pixel(24,24)==WHITE);
	}

	// an image delivered in rows narrower than itself, one with three ints a pixel, and one delivered in
	// a single call of several rows (as an interlaced PNG is), all mirrored
	@Test
	void copiesDeliveredPixelsToTheirPlaceAndChannel() throws Exception
	{
		host=new Host(dir);
		// The latch starts at 0, so each production begins immediately.
		CountDownLatch open=new CountDownLatch(0);
		// Only x 5 to 24 and y 5 to 14 of this 40×20 image are sent. Mirrored across the width of
		// 40, column 5 lands at 34.
		host.pictures.put("gif",Host.picture(40,20,5,5,20,10,RED,false,open));
		host.pictures.put("rgb",Host.picture(1,1,0,0,1,1,BLUE,true,open));
		int[] rows=new int[200];
		// The left 10 columns of each 20-column row are red and the right 10 are blue, all opaque;
		// mirrored at x=60, blue covers 60 to 69 and red 70 to 79.
		for(int k=0;k<200;++k) rows[k]=0xff000000|(k%20<10?RED:BLUE);
		host.pictures.put("rows",new MemoryImageSource(20,10,rows,0,20));
		host.start(90,30,
			0,3,":gif",":rgb",":rows",COLOURS,0,
			-1,3,1,0,100,5,5,3,
			1,11,1,1,3,0,0,3, 0,0,2,0,0,0, 0,2,3,50,0,1,0,5,1000,0,8,1000, 0,0,4,60,0,2,
			0,0, 2,101,40,20,0, 3,101,1,1,1, 4,101,20,10,2);
		Host.until("the mirrored images",()->pixel(34,12)==RED&&pixel(10,12)==WHITE&&pixel(55,5)==BLUE
			&&pixel(62,8)==BLUE&&pixel(77,8)==RED);
	}

	// a drawing shown more times than its first frames hold still gets a slot for each rotated render
	@Test
	void rotatesTheNodesOfEveryInstanceOfADrawing() throws Exception
	{
		Object[] instances=new Object[15],nodes=new Object[16];
		// The fifteen instances sit 10 apart, so the last starts at x=140.
		for(int k=0;k<15;++k) instances[k]=new Object[]{0,0,2,k*10,0,k};
		java.util.Arrays.fill(nodes,-1);
		nodes[15]=new Object[]{0,1,3,0,0,0,0,6,900};
		host=new Host(dir).start(160,20,
			0,0,COLOURS,0,
			-1,3,1,0,100,4,4,16,
			1,11,0,1,15,0,0,15,instances,
			2,11,0,1,1,0,0,16,nodes,
			0,0, 3,104,4,8,1);
		Host.until("the last instance's bar",()->pixel(142,4)==RED);
	}

	// a button in a rotated sub-drawing of a rotated drawing is hit where it is drawn
	@Test
	void hitsAButtonWhereItIsDrawnInRotatedDrawings() throws Exception
	{
		host=new Host(dir).start(200,200,
			0,0,COLOURS,0,
			-1,3,1,0,100,6,6,3,
			1,11,1,1,1,0,0,1, 0,1,2,100,100,0,0,6,900,
			2,11,1,1,1,0,0,1, 0,0,3,40,0,0,
			3,11,3,3,1,0,0,1, 2,1,4,0,0,0,1,0,5,
			0,0, 4,104,20,20,1, 5,104,20,20,2);
		Host.until("the button",()->pixel(85,145)==RED);
		host.mouse(MouseEvent.MOUSE_MOVED,90,150);
		Host.until("its hover state",()->pixel(85,145)==BLUE);
	}

	// a drop zone released with its drawing refuses drops
	@Test
	void releasedDropZoneRefusesDrops() throws Exception
	{
		host=new Host(dir).start(160,60,
			2,0,0,"*",0,0,"zone",0,COLOURS,0,
			-1,3,1,601,100,5,5,4,
			1,11,0,2,3,0,0,3, 0,-1,1,2,100,0,0,1,0,0, 0,-1,1,0,0,0,1,1,4,1, 0,0,0,3,0,0,2,
			2,11,0,1,1,0,0,1, 0,-1,0,4,0,0,0,
			0,0, 3,4,10,10,1, 4,23,40,40,0,1);
		Host.until("stopped with the zone released",()->idle()&&host.applet.frameTable[1][0][0][1]==0);
		drop(5,5,115,15);
		Host.until("sent back",()->idle()&&pixel(5,5)==RED&&pixel(115,15)==WHITE);
	}

	// paths that go up (1000000) from a script two drawings deep
	@Test
	void scriptPathsGoUpToTheDrawingAbove() throws Exception
	{
		host=new Host(dir).start(80,40,
			0,0,COLOURS,0,
			-1,3,1,0,100,6,6,7,
			1,11,1,1,1,0,0,1, 0,0,2,0,0,0,
			2,11,1,1,3,0,0,3, 0,0,3,0,0,0, 0,0,4,20,0,1, 0,0,4,40,0,2,
			3,11,0,2,2,0,0,2, 0,1,0,0,0,0,1,4,script(block(op(13,path(1,1000000,1)),
				block(op(13,path(1,1000000,2)),op(29,path(1,1000000,1),new Object[]{1,0})))), 0,0,5,0,0,1,
			4,11,0,2,1,0,0,1, 0,0,5,0,0,0,
			0,0, 5,4,10,10,1);
		Host.until("both clocks stopped, node 1 not draggable",()->{
			short[][][][] frames=host.applet.frameTable;
			return(frames!=null&&frames[4]!=null&&frames[4][0][0][14]==1&&frames[4][1][0][14]==1&&frames[2][0][1][20]==0);
		});
	}
}
