// Stand-in for the MotionToast library's MotionToastStyle (the library is not served by any
// registry reached here): the styles the app calls, each with the colour its toast is drawn in.
package www.sanju.motiontoast

enum class MotionToastStyle(val color: Int) {
    SUCCESS(0xFF1B7F3B.toInt()),
    ERROR(0xFFB3261E.toInt()),
    WARNING(0xFF8A5A00.toInt())
}
