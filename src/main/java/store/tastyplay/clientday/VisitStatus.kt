/*
 * Lists the three states a visit can have.
 */
package store.tastyplay.clientday

enum class VisitStatus { PLANNED, DONE, CANCELLED }
