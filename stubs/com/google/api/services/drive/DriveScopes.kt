// Stand-in for Google Drive API v3 (com.google.apis:google-api-services-drive): the scope the app asks for; see README.
package com.google.api.services.drive

object DriveScopes {
    const val DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"
}
