package com.telvavo.catalapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import com.loopj.android.http.RequestParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the places endpoints. Each method answers through callback with a Place or a list of Place
 * on success, or a message String on failure, so callers must check the type of the result.
 */
class PlacesController {

    /**
     * Envia una valoración sobre un lugar.
     * @param placeId Identificador del lugar
     * @param establishmentId Identificador del establecimiento.
     * @param oralScore Puntuación sobre el uso oral del catalán
     * @param writtenScore Puntuación sobre el uso escrito del catalán
     * @param virtualScore Puntuación sobre el uso virtual del catalán
     * @param photo Foto a almacenar.
     * @param photoErased Bandera que indica si se ha borrado la foto actual.
     * @param callback Función de retorno con el resultado.
     * El resultado es el lugar en caso de operación correcta y un
     * String en caso de error, conteniendo el error.
     */
    fun publish(context: Context, placeId: String, establishmentId: Int?, oralScore: Int?, writtenScore: Int?,
                     virtualScore: Int?, text: String?, photo: Bitmap?, photoErased: Boolean, callback: Callback) {
        // Only place_id is always sent. Every other field is added only when non-null, so the
        // request carries no key for a value left unset.
        val params = RequestParams()
        params.put("place_id", placeId)
        if (establishmentId != null)
            params.put("establishment_id", establishmentId)
        if (oralScore != null)
            params.put("oral_score", oralScore)
        if (writtenScore != null)
            params.put("written_score", writtenScore)
        if (virtualScore != null)
            params.put("virtual_score", virtualScore)
        if (text != null)
                params.put("text", text)
        if (photo != null)
            // The photo travels as Base64 text among the form parameters.
            params.put("photo", photo.toBase64())
        if(establishmentId != null)
            params.put("establishment_id", establishmentId)
        // The flag is sent as 1 only when true; false adds no key at all.
        if(photoErased)
            params.put("photo_erased", 1)
        val requestPlaceCommentCb:Callback = object: Callback {
            // A result that is not a WebServiceResponse is ignored, and callback is never called
            // in that case.
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    val json = arg.json
                    // Success needs both the success flag and an object body. A success with any
                    // other body ends in the generic no_server_access message.
                    if (arg.success && json is JSONObject)
                        callback.onCompletion(Place(json))
                    else if (json is JSONObject && json.has("error")) {
                        // The "error" value is itself an object. Its inner "error" string is
                        // passed to getStringResourceByName to build the message.
                        val error = json.get("error") as JSONObject
                        callback.onCompletion(context.getStringResourceByName(error.getString("error")))
                    } else
                        callback.onCompletion(context.getString(R.string.no_server_access))
                }
            }
        }
        // Uses PUT on places/comment, with the same parameters whether the comment is new or
        // edited.
        WebServiceController.requestData(context, "places/comment", WebServiceController.HTTPMethod.PUT,
            params, callback = requestPlaceCommentCb)
    }


    /**
     * Obtiene lugares alrededor de una ubicación.
     * @param location Localización central a partir del cual se obtienen lugares.
     * @param radius Radio a utilizar.
     * @param callback Función de retorno con el resultado.
     * El resultado es la lista de lugares en caso de operación correcta y un
     * String en caso de error, conteniendo el error.
     * */
    fun get(context: Context, location: LatLng, radius: Double = 0.0, callback: Callback) {
        val params = RequestParams()
        // Sent as "latitude,longitude", e.g. "41.38,2.17".
        params.put("location", "${location.latitude},${location.longitude}")
        // The default radius of 0.0 is still sent.
        params.put("radius", radius)
        val getCb = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    val json = arg.json
                    if (arg.success && json is JSONArray) {
                        val places = mutableListOf<Place>()
                        // An empty array yields an empty list, which still counts as success.
                        // getJSONObject throws JSONException if an element is not an object.
                        for(i in 0 until json.length()) {
                            places.add(Place(json.getJSONObject(i)))
                        }
                        callback.onCompletion(places)
                    }
                    else if (json is JSONObject && json.has("error")) {
                        val error = json.get("error") as JSONObject
                        callback.onCompletion(context.getStringResourceByName(error.getString("error")))
                    }
                    else
                        callback.onCompletion(context.getString(R.string.no_server_access))
                }
            }
        }
        WebServiceController.requestData(context, "places", params = params, callback = getCb)
    }

    /**
     * Obtiene un lugar.
     * @param placeId Identificador del lugar solicitado.
     * @param id Identificador opcional enviado junto a la petición.
     * @param callback Función de retorno con el resultado.
     * El resultado es el lugar en caso de operación correcta
     * y un String en caso de error, conteniendo el error.
     * */
    fun get(context: Context, placeId: String, id: Int? = null, callback: Callback) {
        // Stays null when no id is given, so the request then carries no parameters.
        var params: RequestParams? = null
        if (id != null) {
            params = RequestParams()
            params.put("id", id)
        }

        val getCb = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    val json = arg.json
                    if (arg.success && json is JSONObject)
                        callback.onCompletion(Place(json))
                    else if (json is JSONObject && json.has("error")) {
                        val error = json.get("error") as JSONObject
                        callback.onCompletion(context.getStringResourceByName(error.getString("error")))
                    }
                    else
                        callback.onCompletion(context.getString(R.string.no_server_access))
                }
            }
        }

        // Encoding keeps characters such as '/' or '?' in placeId inside a single path segment.
        WebServiceController.requestData(context, "places/${Uri.encode(placeId)}",
            params = params, callback = getCb)
    }

    /**
     * Searches places around location, applying optional filters. The result matches get: a list
     * of Place, or a message String on error.
     */
    fun search(context: Context, location: LatLng, filters: HashMap<String, Any>, callback: Callback) {
        val params = RequestParams()
        params.put("location", "${location.latitude},${location.longitude}")
        // Only these five keys are forwarded; any other entry in filters is dropped.
        if (filters.containsKey("name"))
            params.put("name", filters["name"])
        if (filters.containsKey("city"))
            params.put("city", filters["city"])
        if (filters.containsKey("categories"))
            params.put("categories", filters["categories"])
        if (filters.containsKey("sorting"))
            params.put("sorting", filters["sorting"])
        if (filters.containsKey("results"))
            params.put("results", filters["results"])
        val getCb = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    val json = arg.json
                    if (arg.success && json is JSONArray) {
                        val places = mutableListOf<Place>()
                        for(i in 0 until json.length()) {
                            places.add(Place(json.getJSONObject(i)))
                        }
                        callback.onCompletion(places)
                    }
                    else if (json is JSONObject && json.has("error")) {
                        val error = json.get("error") as JSONObject
                        callback.onCompletion(context.getStringResourceByName(error.getString("error")))
                    }
                    else
                        callback.onCompletion(context.getString(R.string.no_server_access))
                }
            }
        }
        WebServiceController.requestData(context, "places/search", params = params, callback = getCb)
    }
}
