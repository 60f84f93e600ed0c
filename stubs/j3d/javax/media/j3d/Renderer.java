/*
 * Stand-in for the native renderer: it draws nothing. The eye stands at
 * the view platform, so view platform to eye coordinates is the identity.
 */
package javax.media.j3d;

class Renderer {

    Transform3D vpcToEc = new Transform3D();

}
