/*
 * A row maps row keys to string values, and a RowSet holds distinct rows.
 */
package com.daldatix.commands.parsing

package object datatree {

  type Row = Map[RowKey, String]

  type RowSet = Set[Row]

}
