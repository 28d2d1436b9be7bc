package telletix.store.net

import java.net.URL

/** Opens one request; HttpClient handles policy and redirects around it. */
interface UrlOpener {
    fun open(url: URL): HttpResponse
    fun open(url: URL, headers: Map<String, String>): HttpResponse
}
