package ir.jalvara.core

const val N_SITES = 67

const val LINKEDIN_URL = "https://www.linkedin.com/in/example-user/"
const val TELEGRAM_URL = "https://t.me/example_user"
const val CONTACT_EMAIL = "contact@mail.example"

const val HERE = "موقعیت فعلی من"

// Maps an error kind to its user-facing text; network and broken-response errors share one message.
fun errText(kind: ErrorKind): ErrText = when (kind) {
    // No else branch: adding an ErrorKind fails compilation until it is mapped here.
    ErrorKind.Network, ErrorKind.Broken -> Copy.err.network
    ErrorKind.Rate -> Copy.err.rate
    ErrorKind.Busy -> Copy.err.busy
    ErrorKind.Cap -> Copy.err.cap
    ErrorKind.Down -> Copy.err.down
    // Server errors show the generic text, not a specific one.
    ErrorKind.Server -> Copy.err.generic
}
