/*
 * Stand-in for the native canvas that draws a view: there is no display
 * here. It keeps what the render queue sends it and draws nothing.
 */
package javax.media.j3d;

import javax.vecmath.Color3f;

/**
 * Keeps in fields the light, material, texture and attribute state its update methods are given,
 * and draws nothing, unlike the real canvas, which renders to a display; updateLights keeps only
 * the light flag and ignores the lights and matrices.
 */
class Canvas3D {

    static Screen3D screen = new Screen3D();

    LightRetained currentLights[] = new LightRetained[8];
    CanvasViewCache canvasViewCache;
    AppearanceRetained currentAppear = new AppearanceRetained();
    int fogOn = 0;
    boolean lightChanged = false;

    // What was sent last
    long lightFlag, lightEnables;
    boolean lightingOn;
    Color3f ambientColor, emissiveColor, diffuseColor, specularColor,
	objectColor;
    float shininess, transparency;
    boolean lightingEnable;
    TextureRetained texture;
    boolean textureEnable;
    int texMode;
    RenderObject attributesRo;
    int attributesDirty;

    Canvas3D(View view) {
	canvasViewCache = new CanvasViewCache(view);
    }

    void updateLights(LightRetained lights[], int n, double vpcToEc[],
		      double vworldToVpc[], long lightFlag) {
	this.lightFlag = lightFlag;
    }

    void updateLightEnables(long enables, int n, boolean lightingOn) {
	lightEnables = enables;
	this.lightingOn = lightingOn;
    }

    void updateMaterial(Color3f ambient, Color3f emissive, Color3f diffuse,
			Color3f specular, float shininess,
			boolean lightingEnable, float transparency,
			Color3f objectColor) {
	ambientColor = ambient;
	emissiveColor = emissive;
	diffuseColor = diffuse;
	specularColor = specular;
	this.shininess = shininess;
	this.lightingEnable = lightingEnable;
	this.transparency = transparency;
	this.objectColor = objectColor;
    }

    void updateTexture(TextureRetained texture, boolean enable, int texMode) {
	this.texture = texture;
	textureEnable = enable;
	this.texMode = texMode;
    }

    void updateAttributes(RenderObject ro,
			  TexCoordGenerationRetained texCoordGeneration,
			  TextureAttributesRetained textureAttributes,
			  ColoringAttributesRetained coloringAttributes,
			  TransparencyAttributesRetained transparencyAttributes,
			  NodeComponentRetained renderingAttributes,
			  NodeComponentRetained polygonAttributes,
			  NodeComponentRetained lineAttributes,
			  NodeComponentRetained pointAttributes,
			  int fogEnabled, int dirty, int geoType,
			  double vpcToEc[], double vworldToVpc[]) {
	attributesRo = ro;
	attributesDirty = dirty;
	fogOn = fogEnabled;
    }

}
