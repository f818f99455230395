/*
 * A RowData tied to its PolicyTable, made from explicit values, by copying another row, or from
 * the current row of a ResultSet. It resolves its type schema and name to a class and builds the
 * Permission the row describes. That Permission is cached after the first success.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.aurora.vm.IdNotFoundException;

class PolicyTableRow extends RowData {
    PolicyTableRow(PolicyTable table, int kind, long schema,
			  long type_schema, String type_name, String name,
			  String action, int status, long key) {
	super(kind, schema, type_schema, type_name, name, action, status,
	      key);
	this.table = table;
    }

    PolicyTableRow(PolicyTable table, RowData rhs) {
	super(rhs);
	this.table = table;
    }

    private TypeDescriptor getTypeDescriptor() throws
	IdNotFoundException {
	return new TypeDescriptor(table, type_schema, type_name);
    }

    /**
     * read the current row of the result set; on error the row is
     * marked as deleted
     */
    PolicyTableRow(PolicyTable table, ResultSet resultSet) {
	super((RowData) null);
	this.table = table;
	try {
	    // the columns are numbered in the sequence that they occur
	    // in the select clause of the query

	    kind = resultSet.getInt(1);
	    schema = resultSet.getLong(2);

	    type_schema = resultSet.getLong(3);
	    type_name = resultSet.getString(4);
	    name = resultSet.getString(5);
	    action = resultSet.getString(6);
	    status = resultSet.getInt(7);

	    key = resultSet.getLong(8);

	} catch (SQLException ex) {
	    table.noteError(ex);
	    // Fields read before the failure keep their values; only status is forced.
	    status = INACTIVE;
	}
    }

    PolicyTable table;

    private Permission instantiation;

    /**
     * Failures are not cached, so each call retries the class lookup; IdNotFoundException and
     * ClassNotFoundException both become InstantiationException.
     */
    Permission instantiate() throws InstantiationException {
	if (instantiation == null) {
	    try {
		instantiation = instantiate(permissionClass());
	    } catch (IdNotFoundException ex) {
		throw new InstantiationException(ex.toString());
	    } catch (ClassNotFoundException ex) {
		throw new InstantiationException(ex.toString());
	    }
	}
	return instantiation;
    }

    Class permissionClass() throws IdNotFoundException,
				   ClassNotFoundException {
	// Resolves through a TypeDescriptor built from type_schema and type_name.
	return getTypeDescriptor().classForName();
    }
}
