package javax.media.j3d;

/**
 * The path of one instance of a node through links into shared groups.
 * Its first count characters are the key; toString gives them, as the key
 * of a per-instance table.
 */

class HashKey {

    char buf[];
    int count = 0;

    HashKey(int capacity) {
	buf = new char[capacity];
    }

    HashKey append(String s) {
	if (count + s.length() > buf.length) {
	    char b[] = new char[2 * (count + s.length())];
	    System.arraycopy(buf, 0, b, 0, count);
	    buf = b;
	}
	s.getChars(0, s.length(), buf, count);
	count += s.length();
	return this;
    }

    void reset() {
	count = 0;
    }

    public String toString() {
	return new String(buf, 0, count);
    }

}
