import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The applet's host, played by the tests: hands over PARAMS and a document base, loads images with the
 * Toolkit (or from a Picture), records showDocument calls, image requests and what the sound clips were told.
 */
class Host implements AppletStub, AppletContext
{
	/**
	 * Seventy symbols stand for the values 0 to 67; enc writes a larger number as base-20 digits
	 * 'j' to '}', lowest first, and ends it with one of these.
	 */
	static final String ALPHABET="!#$%'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_abcdefghi";
	final readanim applet=new readanim();
	final Frame frame=new Frame();
	final Path dir;
	final Map<String,ImageProducer> pictures=new HashMap<>();
	final List<String> requested=Collections.synchronizedList(new ArrayList<>());
	final List<String> shown=Collections.synchronizedList(new ArrayList<>());
	final Map<String,List<String>> sounds=Collections.synchronizedMap(new HashMap<>());
	String params;

	Host(Path dir)
	{
		this.dir=dir;
	}

	/** PARAMS as FORMAT.md writes it: an Integer is a number, a String its length then its chars, an Object[] is spliced in. */
	static String enc(Object... values)
	{
		StringBuilder b=new StringBuilder();
		for(Object o:values)
		{
			// Nested arrays are spliced recursively, so the test helpers can return Object[]
			// pieces that flatten into one PARAMS string.
			if(o instanceof Object[]) b.append(enc((Object[])o));
			else if(o instanceof String) b.append(enc(((String)o).length())).append(o);
			else
			{
				int n=(Integer)o;
				// A minus sign is written as a leading space before the digits.
				if(n<0) b.append(' ');
				// For example, 255 gives 'j'+15 = 'y' and leaves 12, giving '/', so the result is
				// "y/". A value of 20 is below 68 and becomes the single symbol at index 20.
				for(n=Math.abs(n);n>=68;n/=20) b.append((char)('j'+n%20));
				b.append(ALPHABET.charAt(n));
			}
		}
		return b.toString();
	}

	/** Puts the applet in a frame of w×h, calls init() and start() and shows it. */
	Host start(int w,int h,Object... values) throws Exception
	{
		// A final "!" (the value 0) follows the encoded values.
		params=enc(values)+"!";
		// The stub must be in place before init(), because the applet's getParameter and
		// getAppletContext reach this host through it.
		applet.setStub(this);
		onEdt(()->{
			frame.setUndecorated(true);
			frame.setLayout(null);
			frame.setBounds(0,0,w,h);
			applet.setBounds(0,0,w,h);
			frame.add(applet);
			applet.init();
			applet.start();
			frame.setVisible(true);
			return null;
		});
		return this;
	}

	void close() throws Exception
	{
		onEdt(()->{
			applet.stop();
			frame.dispose();
			return null;
		});
	}

	/**
	 * This must not be called from the event thread itself, where invokeAndWait throws instead of
	 * running the call.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		AtomicReference<T> result=new AtomicReference<>();
		// A checked exception is wrapped here, and invokeAndWait rethrows anything thrown as an
		// InvocationTargetException, so failures inside reach the caller.
		EventQueue.invokeAndWait(()->{
			try
			{
				result.set(call.call());
			}catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The result is set before invokeAndWait returns; the AtomicReference carries it across
		// threads.
		return result.get();
	}

	/** Waits, with a generous timeout, until the condition holds on the event thread. */
	static void until(String what,Callable<Boolean> condition) throws Exception
	{
		// The condition is checked at least once before the timeout is. It is polled every 10 ms
		// for up to 20 s.
		long end=System.currentTimeMillis()+20000;
		while(!onEdt(condition))
		{
			if(System.currentTimeMillis()>end) throw new AssertionError("timed out waiting for "+what);
			Thread.sleep(10);
		}
	}

	/** The colour at x,y of the last frame the applet finished drawing (the error screen does not flip the buffers). */
	int pixel(int x,int y)
	{
		// Without a load error the other buffer holds the last finished frame; the error screen is
		// drawn into the current one.
		Image shown=applet.backBuffers[applet.loadErrorKind>0?applet.bufferIndex:1-applet.bufferIndex];
		// The alpha byte is masked off so results compare with the 24-bit constants. -1 (no buffer
		// yet) never equals a masked colour.
		return(shown==null?-1:((java.awt.image.BufferedImage)shown).getRGB(x,y)&0xffffff);
	}

	void mouse(int id,int x,int y) throws Exception
	{
		onEdt(()->{
			// The event has no modifiers and a click count of 1, and it is not a popup trigger.
			applet.dispatchEvent(new MouseEvent(applet,id,System.currentTimeMillis(),0,x,y,1,false));
			return null;
		});
	}

	void click(int x,int y) throws Exception
	{
		// Only press and release are sent, never MOUSE_CLICKED.
		mouse(MouseEvent.MOUSE_PRESSED,x,y);
		mouse(MouseEvent.MOUSE_RELEASED,x,y);
	}

	/** Writes a w×h PNG of one colour, or of two halves, into the document base. */
	void png(String name,int w,int h,int left,int right) throws Exception
	{
		java.awt.image.BufferedImage image=new java.awt.image.BufferedImage(w,h,java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Columns x < w/2 take left. For w=10, columns 0 to 4 are left and 5 to 9 are right.
		for(int y=0;y<h;++y) for(int x=0;x<w;++x) image.setRGB(x,y,x<w/2?left:right);
		javax.imageio.ImageIO.write(image,"png",dir.resolve(name).toFile());
	}

	/**
	 * An image of w×h whose rectangle fx,fy,fw×fh holds rgb, delivered row by row as a GIF decoder does
	 * (bytes), or with three ints a pixel; once gate is open.
	 */
	static ImageProducer picture(int w,int h,int fx,int fy,int fw,int fh,int rgb,boolean threeInts,CountDownLatch gate)
	{
		return new ImageProducer()
		{
			public void startProduction(ImageConsumer c)
			{
				// Every production runs on its own thread, so pixels arrive asynchronously as a
				// decoder would deliver them.
				new Thread(()->{
					try
					{
						gate.await();
					}catch(InterruptedException e)
					{
						// When interrupted, nothing is delivered, not even imageComplete.
						return;
					}
					c.setDimensions(w,h);
					// Palette index 0 is white (-1 as a byte is 255) and index 1 is rgb; every
					// delivered byte is index 1.
					ColorModel bytes=new IndexColorModel(8,2,new byte[]{-1,(byte)(rgb>>16)},new byte[]{-1,(byte)(rgb>>8)},new byte[]{-1,(byte)rgb});
					// Only rows fy to fy+fh-1 and columns fx to fx+fw-1 are ever sent; the rest of
					// the w×h image is left undelivered.
					for(int y=fy;y<fy+fh;++y)
					{
						if(threeInts)
						{
							int[] row=new int[3*fw];
							// Each int holds one channel, in the order red, green, blue. For
							// example, rgb 0x0000ff gives {0,0,255,0,0,255,...}.
							for(int k=0;k<row.length;++k) row[k]=rgb>>(16-8*(k%3))&255;
							c.setPixels(fx,y,fw,1,new DirectColorModel(24,0xff0000,0xff00,0xff),row,0,fw);
						} else
						{
							byte[] row=new byte[fw];
							java.util.Arrays.fill(row,(byte)1);
							c.setPixels(fx,y,fw,1,bytes,row,0,fw);
						}
					}
					// The image is finished as a single static frame.
					c.imageComplete(ImageConsumer.STATICIMAGEDONE);
				}).start();
			}
			// Consumers reach the producer only through startProduction; none are kept, so
			// isConsumer is always false.
			public void addConsumer(ImageConsumer c)
			{
			}
			public boolean isConsumer(ImageConsumer c)
			{
				return(false);
			}
			public void removeConsumer(ImageConsumer c)
			{
			}
			public void requestTopDownLeftRightResend(ImageConsumer c)
			{
			}
		};
	}

	// AppletStub
	public boolean isActive()
	{
		return(true);
	}
	public URL getDocumentBase()
	{
		try
		{
			// Path.toUri ends an existing directory's URI with '/', so relative names resolve
			// inside dir.
			return(dir.toUri().toURL());
		}catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	public URL getCodeBase()
	{
		return(getDocumentBase());
	}
	public String getParameter(String name)
	{
		// Only PARAMS has a value; every other name gets null.
		return("PARAMS".equals(name)?params:null);
	}
	public AppletContext getAppletContext()
	{
		return(this);
	}
	public void appletResize(int width,int height)
	{
	}

	// AppletContext
	public AudioClip getAudioClip(URL url)
	{
		List<String> calls=Collections.synchronizedList(new ArrayList<>());
		// The clip is keyed by file name only; a second clip of the same name replaces the earlier
		// list of calls.
		sounds.put(Path.of(url.getPath()).getFileName().toString(),calls);
		return new AudioClip()
		{
			public void play()
			{
				calls.add("play");
			}
			public void loop()
			{
				calls.add("loop");
			}
			public void stop()
			{
				calls.add("stop");
			}
		};
	}
	public Image getImage(URL url)
	{
		String name=Path.of(url.getPath()).getFileName().toString();
		requested.add(name);
		ImageProducer picture=pictures.get(name);
		// A producer registered under the file name wins over loading the file from dir.
		return(picture!=null?Toolkit.getDefaultToolkit().createImage(picture):Toolkit.getDefaultToolkit().createImage(url));
	}
	public java.applet.Applet getApplet(String name)
	{
		return(null);
	}
	public java.util.Enumeration<java.applet.Applet> getApplets()
	{
		return(Collections.enumeration(List.of(applet)));
	}
	public void showDocument(URL url)
	{
		shown.add(url.toString());
	}
	public void showDocument(URL url,String target)
	{
		// The URL and the target are recorded with one space between them.
		shown.add(url+" "+target);
	}
	public void showStatus(String status)
	{
	}
	public void setStream(String key,InputStream stream)
	{
	}
	public InputStream getStream(String key)
	{
		return(null);
	}
	public Iterator<String> getStreamKeys()
	{
		return(Collections.emptyIterator());
	}
}
