/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package com.example.entregaoracullos10

class ItemAdapterDocuments
