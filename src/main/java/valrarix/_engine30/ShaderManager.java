/*
 * Loads GLSL shaders from raw resources, compiles them and links them into ShaderProgram objects
 * cached by program name. Compiled shader ids are cached by resource name, so a shader shared by
 * several programs compiles once. A built-in default vertex and fragment shader pair and a "def"
 * program are compiled before the first named program, and any program whose shaders fail to load
 * or compile is replaced by that default. get serves programs by name with a one-entry cache in
 * front of the map, and unloadAll deletes every GL object and at once recompiles the defaults.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;

// Compiled shaders are cached by name and kept until unloadAll().

public final class ShaderManager {
	
	/**
	 * One-entry cache for get. The name is compared by reference, so only the very same String
	 * object skips the map lookup.
	 */
	private String lastProgramName = null;
	private ShaderProgram lastProgram = null;
	private HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();
	/**
	 * Shader ids keyed by raw resource name, plus def_vs and def_ps for the defaults.
	 */
	private HashMap<String, Integer> shaders = new HashMap<String, Integer>();	
	private boolean defaultsLoaded = false;
	
	private Context context;
	
	public ShaderManager( Context c ) {
		context = c;
	}
	
	/**
	 * When the resource does not exist, readRawShader returns null and retval stays null. Unboxing
	 * it for the int return then throws NullPointerException, which loadShader catches just like a
	 * compile failure.
	 */
	private int getShader( GlApi gl, int type, String shaderFileRes ) {		
		Integer retval = shaders.get( shaderFileRes );
		
		if ( retval == null ) {
			// Hasn't been loaded yet			
			// fetch shader source
			String shaderSrc = readRawShader( shaderFileRes );
			if ( shaderSrc != null ) {
				// create shader
				retval = compileShader( gl, type, shaderSrc );				
				// Only a shader that compiled is cached, because compileShader throws before this
				// line otherwise; a failing file is read and compiled again on each later request.
				shaders.put( shaderFileRes, retval );
			}						
		}
		return retval;
	}
	
	private int compileShader( GlApi gl, int type, String shaderSrc ) {
		final int shader = gl.glCreateShader( type );					
	    if(shader == 0) {
			throw new RuntimeException("creating the shader didn't work");	    	
	    }
		gl.glShaderSource( shader, shaderSrc );		
		gl.glCompileShader( shader );
		// check status
		ByteBuffer ibb = ByteBuffer.allocateDirect(Integer.SIZE/8);
		ibb.order(ByteOrder.nativeOrder());
		IntBuffer ib = ibb.asIntBuffer();
		gl.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, ib );
		int compileStatus = ib.get(0);
		if ( compileStatus == 0 )
		{
			Log2.error( "shader info: " + gl.glGetShaderInfoLog( shader ) );
			gl.glDeleteShader( shader );
			throw new RuntimeException("compiling the shader didn't work");
		}
		return shader;
	}
	
	private String readRawShader( String shaderFileRes ) {
		/**
		 * Read a shader from /res/raw. 
		 */
		String ret = null;
	    Resources res = context.getResources();
	    // Looks the name up as a raw resource of this app's package, so it is a resource name
	    // without an extension; an id of 0 means there is no such resource, and the method returns
	    // null.
	    int id = res.getIdentifier(shaderFileRes, "raw", context.getPackageName());
	    if(id == 0) {
			Log2.error( "ERROR: Shader file doesn't exist: " + shaderFileRes );
	    } else {
			// read the file name
			InputStream is = res.openRawResource(id);
			BufferedReader br = new BufferedReader(new InputStreamReader(is), 4096);
			// Each line is appended with a newline; if reading throws, the text read so far is
			// returned.
			ret = "";
			try
			{		    
				String line;			  
				while ((line = br.readLine()) != null) {
					ret = ret + line + "\n";
				}
				br.close();		    		
			}
			catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return ret;
	}
	
	/**
	 * Runs once, until unloadAll clears defaultsLoaded. The default program positions vertices
	 * with u_mtx_modelviewproj and colors fragments from the texture coordinates rather than
	 * sampling s_diffuse.
	 */
	private void loadDefaults( GlApi gl ) {
		if ( defaultsLoaded == false ) {
			String def_vs =
			"attribute vec4 a_position;  \n" +
			"attribute vec2 a_texcoord_0;  \n" +
			"varying vec2 v_texcoord_0;  \n" +			
			
			"uniform mat4 u_mtx_modelviewproj;  \n" +
			"void main()  \n" +
			"{  \n" +
			"\tgl_Position = u_mtx_modelviewproj * a_position;  \n" +
			"\tv_texcoord_0 = a_texcoord_0;  \n" + 
			"}  \n";
			int vs = compileShader( gl, GLES20.GL_VERTEX_SHADER, def_vs );

			String def_ps = 
			"precision mediump float;  \n" +
			"varying vec2 v_texcoord_0;  \n" +			
			"uniform sampler2D s_diffuse;  \n" +
			"void main()  \n" +
			"{  \n" +
			"\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n" +
			"}  \n";
			int ps = compileShader( gl, GLES20.GL_FRAGMENT_SHADER, def_ps );
			
			// Cache defaults			
			shaders.put( "def_vs", vs );
			shaders.put( "def_ps", ps );

			ShaderProgram def = new ShaderProgram( gl, vs, ps );
			programs.put( "def", def );
			
			defaultsLoaded = true;
		}		
	}
	
	public ShaderProgram loadShader( GlApi gl, String p_name, String vs, String ps ) {		
		ShaderProgram retval;
		// An existing name returns the cached program unchanged, even when vs and ps differ from
		// the ones it was built with.
		if ( programs.containsKey( p_name ) ) {
			Log2.info( "ShaderManager: Already have a program with name: " + p_name );
			retval = programs.get( p_name );
		} 
		else {		
			// The defaults are loaded first so that the fallback below finds def_vs and def_ps in
			// the shader cache without reading any file.
			if ( defaultsLoaded == false ) {
				loadDefaults( gl );
			}
			
			try {
				Log2.info( "ShaderManager reading " + vs + ", " + ps );
				int vertexShader = getShader( gl, GLES20.GL_VERTEX_SHADER, vs );				
				int fragmentShader = getShader( gl, GLES20.GL_FRAGMENT_SHADER, ps );				
				retval = new ShaderProgram( gl, vertexShader, fragmentShader );
				programs.put( p_name, retval );
			} 
			catch( Exception e ) {
				// The fallback program is stored under p_name, so later loads and gets of this
				// name return it without retrying.
				Log2.error( "CreateProgram: Error creating new ShaderProgram " + p_name + "!" );		
				e.printStackTrace();
				Log2.info( "CreateProgram: Creating from default!" );
				int vertexShader = getShader( gl, GLES20.GL_VERTEX_SHADER, "def_vs" );				
				int fragmentShader = getShader( gl, GLES20.GL_FRAGMENT_SHADER, "def_ps" );				
				retval = new ShaderProgram( gl, vertexShader, fragmentShader );
				programs.put( p_name, retval );
			}
		}
		return retval;	
	}
	
	public ShaderProgram get( String p_name ) {
		ShaderProgram retval;
		if (  p_name == lastProgramName  ) {
			retval = lastProgram;
		} 
		else {
			try {			
				retval = programs.get( p_name );
				if ( retval == null )
					throw new Exception();
				lastProgram = retval;
				lastProgramName = p_name;
			} catch ( Exception e ) {
				Log2.error( "ERROR: couldn't find ShaderProgram: " + p_name );		
				// An unknown name is mapped to the default program and stored, so later calls find
				// it in the map; lastProgram is left unchanged.
				retval = programs.get( "def" );
				programs.put( p_name, retval );
			}
		}
		return retval;
	}
	
	public void unloadAll( GlApi gl ) {
		Log2.info( "ShaderManager unloading all shaders" );
		for ( Iterator<ShaderProgram> i = programs.values().iterator(); i.hasNext(); ) {
			ShaderProgram p = i.next();
			p.destroy(gl);		
		}
		// release all shaders and clear maps
		defaultsLoaded = false;
		lastProgramName = null;
		programs.clear();
		for ( Iterator<Integer> i = shaders.values().iterator(); i.hasNext(); ) {
			int shader = i.next();
			gl.glDeleteShader( shader );		
		}
		shaders.clear();
		// The defaults are compiled again right away, so a current GL context is needed here, and
		// get can find def afterwards.
		loadDefaults( gl );
	}
}
