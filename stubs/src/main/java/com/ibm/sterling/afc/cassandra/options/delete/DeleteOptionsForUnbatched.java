// Stand-in for the host platform: options of a single (unbatched) Cassandra delete.
package com.ibm.sterling.afc.cassandra.options.delete;

import com.ibm.sterling.afc.cassandra.options.Options;

public class DeleteOptionsForUnbatched extends Options<DeleteOptionsForUnbatched> {
}
