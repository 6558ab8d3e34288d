/*
 * Base record filter whose filterRecord ignores every record unless overridden.
 */
package se.elnolia.eto.norarc.JFTrace;

abstract class Filter {

 public Filter() {
 }

 void filterRecord(String[] tr_recStrs, int rowLines){
 }
}
