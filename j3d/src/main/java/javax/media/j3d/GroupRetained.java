package javax.media.j3d;

import java.util.Vector;

/**
 * A group node. lights and fogs hold the scoped lights and fogs that
 * reach only this group's subtree.
 */

class GroupRetained extends NodeRetained {

    Vector children = new Vector();

    LightRetained lights[] = null;
    int numlights = 0;
    FogRetained fogs[] = null;
    int numfogs = 0;

    GroupRetained() {
	nodeType = 23;
    }

    void addChild(NodeRetained child) {
	children.addElement(child);
	setNodeChanged();
    }

}
