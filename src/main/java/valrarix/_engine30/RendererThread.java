/*
 * Runs a dedicated render loop that owns an EGL context and draws through a Renderer at a target
 * frame rate. Other threads steer it through onPause, onResume, setSurface, onSurfaceDestroyed and
 * finish, which only flip flags or swap the surface holder under pauseLock and surfaceLock. On
 * each pass, run creates the context and window surface when they are missing, binds them, paces
 * and draws a frame, and swaps buffers. The thread starts paused, so nothing is created or drawn
 * until onResume is called. Once finished is set, run notifies the renderer, leaves the loop,
 * destroys the context and terminates the display.
 */
package valrarix._engine30;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class RendererThread extends Thread
{	
	// GL Stuff
	private static final EGL10 egl = (EGL10) EGLContext.getEGL();
	/**
	 * The EGL handle and the default display are fetched once, when the class loads, and every
	 * instance shares them; run refuses to start if either one is missing.
	 */
	private static final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	/**
	 * Requests an OpenGL ES 2 context; EGL_NONE ends the attribute list.
	 */
	private static final int[] contextAttribs = {
		EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
		EGL10.EGL_NONE
	};	

	private EGLConfig eglConfig;
	
	/**
	 * Starts true, so run waits in its pause loop until the first onResume; it is read and written
	 * under pauseLock.
	 */
	private boolean paused = true;
	private boolean finished = false;	
	
	private final Object pauseLock = new Object();
	/**
	 * Guards surfaceHolder. run holds it for a whole pass, including drawing and the frame-pacing
	 * sleep, so setSurface and onSurfaceDestroyed wait until the current frame is done.
	 */
	private final Object surfaceLock = new Object();
	
	private RenderSurface surfaceHolder;
	
	// Only created/updated/used on RendererThread
	private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
	/**
	 * curEglContext and curEglSurface hold what eglMakeCurrent last bound, or the NO_ values when
	 * nothing is bound. lastContext is the context the renderer was last told about, so
	 * onContextChanged fires once per new context rather than on every rebind.
	 */
	private EGLContext curEglContext = EGL10.EGL_NO_CONTEXT;	
	
	private EGLContext lastContext = EGL10.EGL_NO_CONTEXT;
	private EGLSurface curEglSurface = EGL10.EGL_NO_SURFACE;	
	
	private final Renderer renderer;	
	
	public RendererThread( Renderer r ) {
		super(RendererThread.class.getName());
		renderer = r;	
	}	
	

	// THESE FUNCTIONS ARE ONLY CALLED FROM SAME THREAD, SO require no synch.
	
	private void createContext() {
		// Runs only when no context exists; a failed create leaves eglContext at EGL_NO_CONTEXT,
		// so the next pass of run tries again.
		if ( (EGL10.EGL_NO_CONTEXT == eglContext) && (!finished) ) {			
			EGLContext ctx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);			
			int err = egl.eglGetError();
			if( (EGL10.EGL_NO_CONTEXT != ctx) && (null != ctx) && (EGL10.EGL_SUCCESS == err) ) {
				Utility.log("RendererThread.createContext() - created context");
				eglContext = ctx;
			}
		}		
	}	

	private void createSurface() {
	   if ( surfaceHolder != null ) {
		   // A window surface needs a native window with positive width and height, and is created
		   // only once per holder; the holder keeps it until onSurfaceDestroyed destroys it.
		   if ( (surfaceHolder.getNativeWindow() != null) && (surfaceHolder.getWidth() > 0) && (surfaceHolder.getHeight() > 0) ) {
			   if ( (EGL10.EGL_NO_SURFACE == surfaceHolder.getEglSurface()) && (!finished) ) {
			   	EGLSurface surface = egl.eglCreateWindowSurface( display, eglConfig, surfaceHolder.getNativeWindow(), null ); 
			   	int err = egl.eglGetError();
			   	if ( (null != surface) && (EGL10.EGL_NO_SURFACE != surface) && (EGL10.EGL_SUCCESS == err) ) {
			   		Utility.log("RendererThread.createSurface() - created surface");
			   		surfaceHolder.setEglSurface( surface );
			   	}
			   }			   
		   }		   
	   }
	}
	
	private void bindContext() {
		/*
		 *  Update context/surface binding if necessary
		 */
		 EGLContext newEglContext;
		 EGLSurface newEglSurface;	 
		 
		 if ( surfaceHolder != null ) {
			 newEglSurface = surfaceHolder.getEglSurface();
		 } else {
			 newEglSurface = EGL10.EGL_NO_SURFACE;
		 }
			 
		 // A binding needs both a context and a surface. If either is missing, both are set to the
		 // NO_ values, and eglMakeCurrent then releases whatever is bound, for example after
		 // onSurfaceDestroyed clears surfaceHolder.
		 boolean canHazBinding = (EGL10.EGL_NO_CONTEXT != eglContext) && (EGL10.EGL_NO_SURFACE != newEglSurface);
		 newEglContext = canHazBinding ? eglContext : EGL10.EGL_NO_CONTEXT;
		 newEglSurface = canHazBinding ? newEglSurface : EGL10.EGL_NO_SURFACE;
	 
		 boolean ctxChgd = (newEglContext != curEglContext);
		 boolean surfaceChgd = (newEglSurface != curEglSurface);
	 
		 // eglMakeCurrent is called only when something changed. If it fails, the cur fields keep
		 // their old values, so the same binding is tried again on the next pass.
		 if ( ctxChgd || surfaceChgd ) {
		    if ( egl.eglMakeCurrent( display, newEglSurface, newEglSurface, newEglContext ) ) {
		    	Utility.log("RendererThread.bindContext() - bound " + ((newEglSurface == EGL10.EGL_NO_SURFACE) ? "EGL_NO_SURFACE" : "a context and surface"));
		    	curEglContext = newEglContext;
		    	curEglSurface = newEglSurface;
		    	
		    	/* A newly bound context is told the current
		    	 * surface size and notified of the change.
		    	 */
		    	if ( (EGL10.EGL_NO_CONTEXT != curEglContext) && (curEglContext != lastContext) ) {
		    		// surfaceHolder is non-null here, because a bound surface can only have come
		    		// from it; onSizeChanged runs before onContextChanged.
		    		renderer.onSizeChanged( surfaceHolder.getWidth(), surfaceHolder.getHeight() );				        

		    		Utility.log("RendererThread - onContextChanged() called");
		    		renderer.onContextChanged();
		    		Utility.log("RendererThread - onContextChanged() finished");
				        
		    		lastContext = curEglContext;		        	
		    	}		    		        	
		    }
		 }
	}	

	// THESE FUNCTIONS ARE CALLED FROM ALL THREADS, MUST BE SYNCHED.
	public void onPause() {
		Utility.log("RendererThread.onPause()");
		// Only sets the flag; the render thread notices it at the top of its next pass and blocks
		// there.
		synchronized (pauseLock) {
			paused = true;
		}		
	}
	
	public void onSurfaceDestroyed( RenderSurface oldHolder ) {
		Utility.log( String.format("RendererThread.onSurfaceDestroyed( %s )", (oldHolder == surfaceHolder) ? "current" : "not current" ) );
				
		// Under surfaceLock, so not during a frame, the current holder is cleared and its EGL
		// surface destroyed; the earlier running state is restored afterwards, and the next pass
		// unbinds the missing surface.
		boolean unpause = !paused;			
		if ( oldHolder == surfaceHolder ) {
			onPause();
			synchronized (surfaceLock) {
				surfaceHolder = null;				
				egl.eglDestroySurface( display, oldHolder.getEglSurface() );
			}
			if ( unpause ) {
				onResume();
			}
		}
		else {
			egl.eglDestroySurface( display, oldHolder.getEglSurface() );
		}
		
		// The holder is released in both branches, after its EGL surface is gone.
		oldHolder.release();				
	}
	
	public void onResume() {
		Utility.log("RendererThread.onResume()");
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}
	
	public void setSurface( RenderSurface newHolder ) {
		// Pauses, swaps the holder under surfaceLock, and resumes only if the loop was running
		// before, so a paused loop stays paused.
		boolean unpause = !paused;
		onPause();
		synchronized (surfaceLock) {
			surfaceHolder = newHolder;
		}
		if ( unpause ) {
			onResume();
		}
	}
	
	public void finish()
	{
		Utility.log("RendererThread.finish() - begin");
		
		// Set finished and resume to make sure thread shuts down
		finished = true;
		// onResume wakes a thread waiting in the pause loop so it can see finished, and join then
		// blocks until run returns. finish must therefore be called from another thread, because a
		// thread joining itself never returns.
		onResume();
		
		try {
			join();
		}
		catch (InterruptedException e)
		{
		}
		
		Utility.log("RendererThread.finish() - end");
	}
	@Override
	public void run()
	{
		if( egl == null )
		{
			throw new RuntimeException("Invalid EGL handle");
		}
		
		if( (display == null) || EGL10.EGL_NO_DISPLAY == display )
		{
			throw new RuntimeException("Invalid EGL display");
		}
		
		// Determine display version
		int[] version = new int[2];
		// version receives the major and minor EGL version. The renderer then chooses the config,
		// which is used for the context and for every window surface.
		egl.eglInitialize( display, version );
		
		eglConfig = renderer.getConfigChooser().chooseConfig(egl, display);
		// Starting at zero makes the first delta larger than any period, so the first bound pass
		// draws at once.
		long lastTime = 0;

		while ( !finished )
		{			
			synchronized ( pauseLock ) {            	
				// renderer.onPause runs on each wait, and renderer.onResume runs only when the
				// wake-up finds paused cleared, as onResume and finish leave it.
				while ( paused == true )	            
				{
					renderer.onPause();
					
					try {
						Utility.log("RendererThread - Pausing");
						pauseLock.wait();
					} catch ( InterruptedException e ) {
					}
					// Over here when done waiting.	                  
					if ( paused == false ) {
						Utility.log("RendererThread - Resuming");
						renderer.onResume();
					}                	
				}
			}
			
			// Get a handle on the surface and make current for this thread
			synchronized (surfaceLock) {
				createContext();
				createSurface();
				
				// Should we notify the renderer?
				if ( finished && (EGL10.EGL_NO_CONTEXT != curEglContext) ) {
					renderer.onShutdown();
				}
				
				bindContext();
				
				// Do we have a valid context/surface binding?
				if ( (EGL10.EGL_NO_SURFACE != curEglSurface) && (!finished) && (surfaceHolder != null) ) {
					// Is it time to update the screen?
					long period = (long) ((1f / renderer.getTargetFps()) * 1e9);
					long curTime = System.nanoTime();
					long delta = curTime - lastTime;	            	

					if ( delta >= period ) {
						// lastTime becomes curTime, which marks the start of this frame.
						lastTime += delta;
		            		  
						int newWidth = surfaceHolder.getWidth();
						int newHeight = surfaceHolder.getHeight();
		  
						if ( (renderer.getWidth() != newWidth) || (renderer.getHeight() != newHeight) ) {
							renderer.onSizeChanged( newWidth, newHeight );
						}

						renderer.onDrawFrame();	           
						
						if ( !egl.eglSwapBuffers(display, curEglSurface )) {
							// Clearing both handles makes the next pass create and bind a new
							// context. Because it differs from lastContext, the renderer then
							// receives onSizeChanged and onContextChanged again.
							if ( EGL11.EGL_CONTEXT_LOST == egl.eglGetError()) {
								// Context lost; a new one is created on the next pass
								eglContext = EGL10.EGL_NO_CONTEXT;
								curEglContext = EGL10.EGL_NO_CONTEXT;
							}
						}
		
							// Milliseconds left in this frame, less half a millisecond and then
							// truncated. At 30 fps a 10 ms frame gives 33.33 − 10 − 0.5 = 22.83,
							// so the thread sleeps 22 ms; a frame over budget gives a negative
							// value and no sleep.
							int remaining = (int) ( (period - (System.nanoTime() - lastTime)) * 1e-6 - 0.5 ); 
							// Give back cycles if we've got them
							if ( remaining > 0 ) {
								try {
									sleep( remaining );
								} catch (InterruptedException e) {}
							}
		            			                  	          
					} 	            	
				}
			} // end synch
		} // end while     

		// Runs once the loop exits; the context is destroyed and the display terminated on this
		// same thread.
		if ( EGL10.EGL_NO_CONTEXT != eglContext )  {
			egl.eglDestroyContext(display, eglContext);
			eglContext = EGL10.EGL_NO_CONTEXT;
		}
		egl.eglTerminate( display );
	}
}
