/*
 * Stand-in for the native screen that canvases draw on: it holds the
 * renderer.
 */
package javax.media.j3d;

class Screen3D {

    Renderer renderer = new Renderer();

}
