package captcha

/**
 * Holds the callback that the opener of the captcha screen sets; it gets the verified ticket.
 */
object CaptchaHelper {
    private var callback: (String) -> Unit = {}

    fun setTicketCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    fun ticketCallback(): (String) -> Unit = callback
}
