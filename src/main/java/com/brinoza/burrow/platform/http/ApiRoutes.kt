/*
 * Builds the whole HTTP route tree in one routing block, handing the same routing root and the
 * shared AppServices instance to each feature's route installer in turn. The health and web
 * installers take only the routing root. Every other group also receives the services.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.http.AccountRoutes
import com.brinoza.burrow.access.http.AuthRoutes
import com.brinoza.burrow.access.http.ClaimRoutes
import com.brinoza.burrow.access.http.DownloadRoutes
import com.brinoza.burrow.access.http.MemberRoutes
import com.brinoza.burrow.access.http.SessionRoutes
import com.brinoza.burrow.audit.http.AuditRoutes
import com.brinoza.burrow.backups.http.BackupsRoutes
import com.brinoza.burrow.geoip.http.GeoipRoutes
import com.brinoza.burrow.machines.http.MachineRoutes
import com.brinoza.burrow.machines.http.MachineTokenRoutes
import com.brinoza.burrow.machines.http.registerRoutes
import com.brinoza.burrow.note.http.NoteRoutes
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.secrets.http.ProjectRoutes
import com.brinoza.burrow.secrets.http.SecretRoutes
import com.brinoza.burrow.update.UpdateRoutes
import io.ktor.server.application.Application
import io.ktor.server.routing.routing

/**
 * Called once with the assembled services. Each installer below adds its endpoints to the single
 * routing root created here.
 */
fun Application.registerRoutes(services: AppServices) {
  routing {
    HealthRoutes.installHealth(this)
    ClaimRoutes.mount(this, services)
    AuthRoutes.mountAuthRoutes(this, services)
    UpdateRoutes.registerUpdateRoutes(this, services)
    ProjectRoutes.register(this, services)
    SecretRoutes.register(this, services)
    AuditRoutes.register(this, services)
    SessionRoutes.registerRoutes(this, services)
    MemberRoutes.registerRoutes(this, services)
    AccountRoutes.register(this, services)
    AccountRoutes.registerAvatarRoute(this, services)
    DownloadRoutes.register(this, services)
    SettingsRoutes.register(this, services)
    GeoipRoutes.registerEndpoints(this, services)
    EncryptionRoutes.install(this, services)
    registerLogRoutes(this, services)
    RemoteAccessRoutes.registerRoutes(this, services)
    NetworkRoutes.registerRoutes(this, services)
    // This two-argument call resolves to the registerRoutes imported from the machines http
    // package, not to this one-argument Application extension, so it does not recurse.
    registerRoutes(this, services)
    MachineTokenRoutes.register(this, services)
    MachineRoutes.install(this, services)
    SecurityRoutes.mount(this, services)
    BackupsRoutes.registerRoutes(this, services)
    NoteRoutes.registerRoutes(this, services)
    WebRoutes.installRoutes(this)
  }
}
