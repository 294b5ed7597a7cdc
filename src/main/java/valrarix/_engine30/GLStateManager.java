package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;

/**
 * Owns the texture, mesh and shader managers and the GlApi used for every call. It also caches
 * matrices derived from the model matrix, and the dirty flags below record which of them must be
 * rebuilt.
 */
public final class GLStateManager {
	private final Renderer target;
	
	public final TextureManager textures;
	public final MeshManager models;
	public final ShaderManager shaders;
	public final GlApi gl;
	
	final Matrix2 modelViewMatrix = new Matrix2();
	final Matrix2 modelViewInverseMatrix = new Matrix2();
	final Matrix2 modelInverseMatrix = new Matrix2();
	final Matrix2 modelViewProjMatrix = new Matrix2();
	private final Matrix2 modelMatrix = new Matrix2();	
	
	// dirty flags for the derived matrices
	private boolean isAdreno, modelInverseDirty = true , modelViewProjDirty = true, modelViewDirty = true, modelViewInverseDirty = true;
	private Camera camera = null;
	
	// Current state
	private ShaderProgram currentProgram = null;
	
	
	String rendererName;
		
	public GLStateManager( Renderer target, Context context ) {
		this.target = target;
		
		textures = new TextureManager( context );
		models = new MeshManager( context );
		shaders = new ShaderManager( context );
		
		// The GlApi implementation is chosen once per instance from the platform API level. Levels
		// below 9 get the JNI variant.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			gl = new GL20JNI();
		} else {
			gl = new GL20Impl();
		}
		
	}		
	/**
	 * Resources are unloaded through gl before gl.reset(). ShaderManager.unloadAll compiles the
	 * default program again, so a default program exists after this returns.
	 */
	public void flushAll() {
		textures.unloadAll( gl );
		models.unloadAll( gl );
		shaders.unloadAll( gl );
		gl.reset();
	}
		
	/**
	 * Marking the camera dirty makes the next applyUniforms rebuild modelViewProjMatrix. A null
	 * camera throws here.
	 */
	public void setCamera(Camera c) {
		camera = c;
		camera.dirty = true;
	}
	
	/**
	 * A null target binds framebuffer 0 and sizes the viewport from the renderer. If the renderer
	 * is also null, the viewport is left as it was.
	 */
	public void setFrameBuffer( FrameBuffer t, int clearBits, boolean clearDepth ) {
		if ( t == null ) {
			gl.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, 0);
			if ( target != null ) {				
				gl.glViewport( 0, 0, target.getWidth(), target.getHeight() );				
			}
		}
		else 
		{
			gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.framebufferId);
			gl.glViewport( 0, 0, t.getWidth(), t.getHeight() );
		}
		
		// The renderer string is read once, on the first bind, which needs a current context. It
		// is not read again after a context change.
		if ( rendererName == null ) {
			rendererName = gl.glGetString( GLES20.GL_RENDERER );
			isAdreno = rendererName.contains("Adreno");
		}
				
		// on Adreno, the color buffer is cleared along with the requested bits
		if ( isAdreno && (clearDepth == true) ) {						
			clearBits |= GLES20.GL_COLOR_BUFFER_BIT;
		}
				
		if ( clearBits != 0 ) {
			// glClear obeys the depth write mask, so the mask is enabled first. Otherwise a pass
			// that left depth writes off would leave the depth buffer uncleared.
			if ( (clearBits & GLES20.GL_DEPTH_BUFFER_BIT) != 0 )
				gl.glDepthMask( true );
			gl.glClear( clearBits );
		}				
	}

	public void setEye( float x, float y, float z )
	{	
		modelMatrix.setEye( x, y, z );
		modelInverseDirty = true;
		modelViewProjDirty = true;
		modelViewDirty = true;
		modelViewInverseDirty = true;
	}
	
	public void setTarget( float x, float y, float z )
	{
		modelMatrix.setTarget( x, y, z );	
		modelInverseDirty = true;
		modelViewProjDirty = true;
		modelViewDirty = true;
		modelViewInverseDirty = true;
	}	
	public void resetMatrix() {
		modelMatrix.reset();
		modelChanged();
	}

	public void translate( float x, float y, float z ) {
		modelMatrix.translate( x, y, z );
		modelChanged();
	}

	public void scale( float x, float y, float z ) {
		modelMatrix.scale( x, y, z );
		modelChanged();
	}

	private void modelChanged() {
		modelInverseDirty = true;
		modelViewProjDirty = true;
		modelViewDirty = true;
		modelViewInverseDirty = true;
	}
	/**
	 * Rebuilds a pending model matrix and invalidates every matrix derived from it.
	 */
	public void applyIfDirty(){
		if ( !modelMatrix.isUpToDate() ) {
			modelMatrix.update();
			modelInverseDirty = true;
			modelViewProjDirty = true;
			modelViewDirty = true;
			modelViewInverseDirty = true;
		}
	}	
	/**
	 * Needs setCamera and useShader first, because it reads camera and currentProgram.
	 */
	public void drawModel(RenderPass p) {		
			applyUniforms();
			p.apply( gl, currentProgram );
	}
	
	public void useShader(ShaderProgram p)
	{		
		// When switching programs, the old program's attribute arrays are disabled. A null program
		// binds program 0.
		if ( p != currentProgram )
		{
			if ( currentProgram != null ) {
					currentProgram.disableAttribArrays( gl );
			}			
			currentProgram = p;
			gl.glUseProgram( currentProgram == null ? 0 : currentProgram.getProgram() );	
		}		
	}
	
	/**
	 * Preconditions: camera and currentProgram are non-null. Uniforms 20, 21, 23 and 24 are
	 * uploaded on every call. The others are uploaded only when the program declares them, so
	 * their dirty flags can stay set until a program that uses them is applied.
	 */
	public void applyUniforms() {
		Matrix2 curView = camera.getView();
		Matrix2 curProj = camera.getProjection();
		Matrix2 curViewProj;
		
		if ( camera.dirty || modelViewProjDirty ) {			
			curViewProj = camera.getViewProjection();	
			Matrix2.multiply(modelViewProjMatrix, curViewProj, modelMatrix);					
			// A moved camera changes the modelview too.
			modelViewDirty = modelViewInverseDirty = true;
			camera.dirty = false;
			modelViewProjDirty = false;	
		}		
		
		// modelview, also built for its inverse below
		if ( currentProgram.hasUniform( 22 ) || currentProgram.hasUniform( 26 ) ) {
			if ( modelViewDirty ) {
				Matrix2.multiply(modelViewMatrix, curView, modelMatrix );
				modelViewDirty = false;
			}
			currentProgram.setUniform( gl, 22, modelViewMatrix );
		}
		
		// model inverse (u_mtx_model_inverse)
		if ( currentProgram.hasUniform( 25 ) ) {
			if ( modelInverseDirty ) {
				Matrix2.invert( modelInverseMatrix, modelMatrix );
				modelInverseDirty = false;
			}
			currentProgram.setUniform( gl, 25, modelInverseMatrix );		
		}
		
		// modelview inverse (u_mtx_modelview_inverse)
		if ( currentProgram.hasUniform( 26 ) ) {
			if ( modelViewInverseDirty ) {
				Matrix2.invert( modelViewInverseMatrix, modelViewMatrix );
				modelViewInverseDirty = false;
			}
			currentProgram.setUniform( gl, 26, modelViewInverseMatrix );
		}
		currentProgram.setUniform(gl, 20, modelMatrix );
		currentProgram.setUniform(gl, 21, curView );
		currentProgram.setUniform(gl, 23, curProj );
		currentProgram.setUniform(gl, 24, modelViewProjMatrix );
	}
}
