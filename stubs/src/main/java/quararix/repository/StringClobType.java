// Stand-in for the host platform: a text column kept in a CLOB.
package quararix.repository;

public class StringClobType extends org.hibernate.type.MaterializedClobType {
	private static final long serialVersionUID = 1L;
}
