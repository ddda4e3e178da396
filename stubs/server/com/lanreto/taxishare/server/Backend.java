// Replaces the app's back-end server, which can't be had, for the tests and the README's start command:
// every call the app makes, each doing its work on data kept in memory. StubServer serves them over HTTP.
package com.lanreto.taxishare.server;

import static com.lanreto.taxishare.server.StubServer.obj;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Backend {
    /** The admin account is whoever registers with this mobile number. */
    static final String ADMIN_MOBILE = "5550001234";

    static class User {
        String Id, Name, MobileNo, Password, Role = "Passenger", LoginRole = "Passenger", Authorized = "1";
        String Email = "", DOB = "", Gender = "", Country = "", State = "", City = "", Address = "", Emer1 = "", Emer2 = "";
        String Image = "", License = "", LicenseNo = "", Token, Lat, Lng;
    }

    static class Vehicle {
        String Id, OwnerId, VehicleNo, Type, Color, Brand, Model, Fuel, Capacity, AC, Media;
        List<Doc> Docs = new ArrayList<>();
    }

    static class Doc {
        String Id, Title, URL;
    }

    static class Ride {
        String Id, Driverid, Vehicle_Id, StartLat, StartLng, EndLat, EndLng, Start_Add, End_Add, Simno, Route, Distance, Duration;
        String Timestamp, End_Timestamp = "0", Status = "1", CapacityFull = "0";
    }

    /** A passenger's request on a ride (Status "0" while open), then the passenger's part in it. */
    static class Seat {
        String Rid, Pid, Amount, DriverAmount, StartLat, StartLng, EndLat, EndLng, Start_Add, End_Add;
        String Status = "0", Pick_Timestamp = "0", Drop_Timestamp = "0";
        String Message = "", Rating = "", Rating_v = "", Rating_d = "", BRating = "", Behaviour = "";
    }

    private final String baseUrl;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<String, Ride> rides = new LinkedHashMap<>();
    private final List<Seat> seats = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Map<String, Object>> emergencies = new ArrayList<>();
    private final List<Object> broadcasts = new ArrayList<>();
    private final Map<String, List<Object>> outbox = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int docCount;

    Backend(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The reply of call NAME, or null when there is no such call. */
    Object call(String name, Map<String, String> p) {
        switch (name) {
            case "Register": return register(p);
            case "Login": return login(p);
            case "LoadUserInfo": return loadUserInfo(p);
            case "CompleteRegister": return completeRegister(p);
            case "AddUserImage": return addUserImage(p);
            case "AddUserImages": return addUserImages(p);
            case "RequestForDriver": return requestForDriver(p);
            case "ChangePassword": return changePassword(p);
            case "SendFeedback": return sendFeedback(p);
            case "UpdateLocation": return updateLocation(p);
            case "UpdateGCM": return updateGCM(p);
            case "GetLocation": return getLocation(p);
            case "Emergency": return emergency(p);
            case "AddVehicle": return addVehicle(p);
            case "UpdateVehicle": return updateVehicle(p);
            case "AddImage": return addImage(p);
            case "DeleteDoc": return deleteDoc(p);
            case "InitiateRide": return initiateRide(p);
            case "RecoverRideforDriver": return recoverRideforDriver(p);
            case "GetRides": return getRides(p);
            case "PassengerRequest": return passengerRequest(p);
            case "GetRideRequests": return getRideRequests(p);
            case "DriverResponseConfirm": return driverResponseConfirm(p);
            case "DriverResponseNegotiate": return driverResponseNegotiate(p);
            case "PassengerResponseConfirm": return passengerResponseConfirm(p);
            case "cancelRequest": return cancelRequest(p);
            case "RecoverRideforPassenger": return recoverRideforPassenger(p);
            case "PassengerIn": return passengerIn(p);
            case "PassengerOut": return passengerOut(p);
            case "PassengerAbort": return passengerAbort(p);
            case "PassengerFeedback": return passengerFeedback(p);
            case "GetRidePassengers": return getRidePassengers(p);
            case "RidePassengerLocations": return ridePassengerLocations(p);
            case "RatePassenger": return ratePassenger(p);
            case "RemovePassenger": return removePassenger(p);
            case "UpdateRideCapacity": return updateRideCapacity(p);
            case "DriverCompleteRide": return driverCompleteRide(p);
            case "DriverCancelRide": return driverCancelRide(p);
            case "GetDriverRides": return getDriverRides(p);
            case "GetPassengerRides": return getPassengerRides(p);
            case "SendBroadcastMessage": return sendBroadcastMessage(p);
            case "GetBroadcastMessages": return obj("BroadcastMessage", broadcasts);
            default: return null;
        }
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> map = obj("Result", "Success");
        map.putAll(obj(keysAndValues));
        return map;
    }

    private static Map<String, Object> result(String result) {
        return obj("Result", result);
    }

    private static Map<String, Object> error(String status) {
        return obj("Result", "Error", "Status", status);
    }

    private static String now() {
        return "" + System.currentTimeMillis() / 1000;
    }

    // ---- accounts ----

    private Object register(Map<String, String> p) {
        for (User u : users.values())
            if (u.MobileNo.equals(p.get("MobileNo")))
                return error("Duplicate");
        User u = new User();
        u.Id = "" + (users.size() + 1);
        u.Name = p.get("Name");
        u.MobileNo = p.get("MobileNo");
        u.Password = p.get("Password");
        users.put(u.Id, u);
        return ok();
    }

    private Object login(Map<String, String> p) {
        User user = null;
        for (User u : users.values())
            if (u.MobileNo.equals(p.get("MobileNo")))
                user = u;
        String role = p.get("Role");
        if (user == null || !user.Password.equals(p.get("Password"))
                || ("Driver".equals(role) && !user.Role.equals("Driver") && !user.Role.equals("Both")))
            return result("Error");
        user.LoginRole = role;
        List<Object> list = new ArrayList<>();
        for (Vehicle v : vehicles.values())
            if (v.OwnerId.equals(user.Id))
                list.add(vehicleJson(v));
        return ok("Data", obj("Name", user.Name, "Id", user.Id, "Vehicles", list, "ISO", "", "CODE", "",
                "Complete_User", obj("Authorized", user.Authorized, "Email", user.Email, "DOB", user.DOB,
                        "Gender", user.Gender, "Country", user.Country, "State", user.State, "City", user.City,
                        "Address", user.Address, "Emer1", user.Emer1, "Emer2", user.Emer2, "Image", user.Image,
                        "Role", user.Role, "GovId", user.LicenseNo, "GovIdType", user.LicenseNo.isEmpty() ? "" : "License")));
    }

    private Object loadUserInfo(Map<String, String> p) {
        User u = users.get(p.get("UserId"));
        if (u == null)
            return result("Error");
        return ok("Data", obj("Name", u.Name, "Role", u.LoginRole, "Authorized", u.Authorized, "ISO", "", "CODE", ""));
    }

    private Object completeRegister(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Email = p.get("Email");
        u.Country = p.get("Country");
        u.DOB = p.get("DOB");
        u.State = p.get("State");
        u.Gender = p.get("Gender");
        u.City = p.get("City");
        u.Address = p.get("Address");
        u.Emer1 = p.get("Emer1");
        u.Emer2 = p.get("Emer2");
        return ok();
    }

    private Object addUserImage(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Image = saveImage(p.get("Image"));
        return ok("URL", u.Image);
    }

    private Object addUserImages(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Image = saveImage(p.get("Image"));
        if (p.containsKey("License"))
            u.License = saveImage(p.get("License"));
        return ok();
    }

    private Object requestForDriver(Map<String, String> p) {
        User user = users.get(p.get("UserId"));
        if (user == null)
            return result("Error");
        String licenseNo = p.get("LicenseNo");
        for (User u : users.values())
            if (u != user && u.LicenseNo.equals(licenseNo))
                return error("Duplicate");
        user.LicenseNo = licenseNo;
        user.Role = "Both";
        user.Authorized = "0";
        return ok();
    }

    /** The back office's step: the driver may drive. */
    Object authorize(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Authorized = "1";
        return ok();
    }

    private Object changePassword(Map<String, String> p) {
        User u = users.get(p.get("UserId"));
        if (u == null)
            return result("Error");
        u.Password = p.get("Password");
        return ok();
    }

    private Object sendFeedback(Map<String, String> p) {
        if (!users.containsKey(p.get("UserId")))
            return result("Error");
        feedback.add(obj("UserId", p.get("UserId"), "Feedback", p.get("Feedback"), "Timestamp", now()));
        return ok();
    }

    private Object updateLocation(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Lat = p.get("Lat");
        u.Lng = p.get("Lng");
        return ok();
    }

    private Object updateGCM(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        u.Token = p.get("Token");
        return ok();
    }

    private Object getLocation(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null || u.Lat == null)
            return result("Error");
        return ok("Lat", u.Lat, "Lng", u.Lng, "Address", u.Lat + ", " + u.Lng);
    }

    private Object emergency(Map<String, String> p) {
        User u = users.get(p.get("Id"));
        if (u == null)
            return result("Error");
        emergencies.add(obj("Id", u.Id, "Lat", u.Lat, "Lng", u.Lng, "Timestamp", now()));
        return ok();
    }

    /** The user's last position; with Result (Success, or Error and empty values while none is known). */
    private static Map<String, Object> location(User u, boolean withResult) {
        String lat = u.Lat == null ? "" : u.Lat, lng = u.Lng == null ? "" : u.Lng;
        String address = u.Lat == null ? "" : lat + ", " + lng;
        if (withResult)
            return obj("Result", u.Lat == null ? "Error" : "Success", "Lat", lat, "Lng", lng, "Address", address);
        return obj("Address", address, "Lat", lat, "Lng", lng);
    }

    // ---- images and pushes ----

    private String saveImage(String base64) {
        String name = "img" + (images.size() + 1) + ".jpg";
        images.put(name, Base64.getMimeDecoder().decode(base64));
        return baseUrl + "images/" + name;
    }

    byte[] image(String name) {
        return images.get(name);
    }

    private void push(String userId, Map<String, Object> message) {
        User u = users.get(userId);
        if (u != null && u.Token != null)
            outbox.computeIfAbsent(u.Token, k -> new ArrayList<>()).add(StubServer.json(message));
    }

    /** The queued message texts for the token; the queue is emptied. */
    List<Object> outbox(String token) {
        List<Object> queue = outbox.remove(token);
        return queue == null ? new ArrayList<>() : queue;
    }

    // ---- vehicles ----

    private static Map<String, Object> vehicleJson(Vehicle v) {
        List<Object> docs = new ArrayList<>();
        for (Doc d : v.Docs)
            docs.add(obj("Id", d.Id, "Title", d.Title, "URL", d.URL));
        return obj("Id", v.Id, "VehicleNo", v.VehicleNo, "Type", v.Type, "Color", v.Color, "Brand", v.Brand,
                "Model", v.Model, "Fuel", v.Fuel, "Capacity", v.Capacity, "AC", v.AC, "Media", v.Media, "Docs", docs);
    }

    private Object addVehicle(Map<String, String> p) {
        if (!users.containsKey(p.get("OwnerId")))
            return result("Error");
        for (Vehicle v : vehicles.values())
            if (v.VehicleNo.equals(p.get("VehicleNo")))
                return error("Duplicate");
        Vehicle v = new Vehicle();
        v.Id = "" + (vehicles.size() + 1);
        fillVehicle(v, p);
        v.Capacity = "Bike".equalsIgnoreCase(v.Type) ? "1" : "4";
        vehicles.put(v.Id, v);
        return ok("Id", v.Id);
    }

    private Object updateVehicle(Map<String, String> p) {
        Vehicle v = vehicles.get(p.get("Id"));
        if (v == null)
            return result("Error");
        fillVehicle(v, p);
        v.Capacity = p.get("Capacity");
        return ok();
    }

    private static void fillVehicle(Vehicle v, Map<String, String> p) {
        v.OwnerId = p.get("OwnerId");
        v.VehicleNo = p.get("VehicleNo");
        v.Type = p.get("Type");
        v.Color = p.get("Color");
        v.Brand = p.get("Brand");
        v.Model = p.get("Model");
        v.Fuel = p.get("Fuel");
        v.AC = p.get("AC");
        v.Media = p.get("Media");
    }

    private Object addImage(Map<String, String> p) {
        Vehicle v = vehicles.get(p.get("Id"));
        if (v == null)
            return result("Error");
        Doc d = new Doc();
        d.Id = "" + (++docCount);
        d.Title = "Document " + (v.Docs.size() + 1);
        d.URL = saveImage(p.get("Image"));
        v.Docs.add(d);
        return ok();
    }

    private Object deleteDoc(Map<String, String> p) {
        for (Vehicle v : vehicles.values())
            for (Doc d : v.Docs)
                if (d.Id.equals(p.get("Id"))) {
                    v.Docs.remove(d);
                    return ok();
                }
        return result("Error");
    }

    // ---- rides ----

    private Map<String, Object> rideJson(Ride r) {
        Vehicle v = vehicles.get(r.Vehicle_Id);
        return obj("Id", r.Id, "Driverid", r.Driverid, "Vehicle_Id", r.Vehicle_Id, "VehicleNo", v.VehicleNo,
                "StartLat", r.StartLat, "StartLng", r.StartLng, "EndLat", r.EndLat, "EndLng", r.EndLng,
                "Start_Add", r.Start_Add, "End_Add", r.End_Add, "Route", r.Route, "Distance", r.Distance,
                "Duration", r.Duration, "Timestamp", r.Timestamp, "End_Timestamp", r.End_Timestamp, "Status", r.Status,
                "CapacityFull", r.CapacityFull, "VehicleInfo", obj("VehicleNo", v.VehicleNo, "Color", v.Color,
                        "Brand", v.Brand, "Model", v.Model, "Type", v.Type, "AC", v.AC, "Media", v.Media));
    }

    /** The ride as a passenger's push shows it: Status is the passenger's. */
    private Map<String, Object> rideInfo(Ride r, Seat s) {
        Map<String, Object> ride = rideJson(r);
        ride.put("Status", s.Status);
        return ride;
    }

    /** The latest request or part of the passenger in the ride, or null. */
    private Seat seat(String rid, String pid) {
        for (int i = seats.size() - 1; i >= 0; i--)
            if (seats.get(i).Rid.equals(rid) && seats.get(i).Pid.equals(pid))
                return seats.get(i);
        return null;
    }

    private static boolean seated(Seat s) {
        return s.Status.equals("1") || s.Status.equals("In");
    }

    private boolean full(Ride r) {
        int taken = 0;
        for (Seat s : seats)
            if (s.Rid.equals(r.Id) && seated(s))
                taken++;
        return taken >= Integer.parseInt(vehicles.get(r.Vehicle_Id).Capacity);
    }

    /** Drops a backslash that escapes the next character, as InitiateRide sends the route. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
                c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    private Object initiateRide(Map<String, String> p) {
        if (!users.containsKey(p.get("DriverId")) || !vehicles.containsKey(p.get("VehicleId")))
            return result("Error");
        Ride r = new Ride();
        r.Id = "" + (rides.size() + 1);
        r.Driverid = p.get("DriverId");
        r.Vehicle_Id = p.get("VehicleId");
        r.StartLat = p.get("StartLat");
        r.StartLng = p.get("StartLng");
        r.EndLat = p.get("EndLat");
        r.EndLng = p.get("EndLng");
        r.Start_Add = p.get("Start_Address");
        r.End_Add = p.get("End_Address");
        r.Simno = p.get("Simno");
        r.Route = unescape(p.get("Route"));
        r.Distance = p.get("Distance");
        r.Duration = p.get("Duration");
        r.Timestamp = now();
        rides.put(r.Id, r);
        return ok();
    }

    private Object recoverRideforDriver(Map<String, String> p) {
        Ride running = null;
        for (Ride r : rides.values())
            if (r.Driverid.equals(p.get("Id")) && r.Status.equals("1"))
                running = r;
        if (running == null)
            return result("Error");
        Map<String, Object> reply = ok();
        reply.putAll(rideJson(running));
        return reply;
    }

    private Object getRides(Map<String, String> p) {
        final double lat = Double.parseDouble(p.get("Lat1")), lng = Double.parseDouble(p.get("Lng1"));
        final Map<Ride, Double> distance = new HashMap<>();
        List<Ride> found = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (!r.Status.equals("1") || r.CapacityFull.equals("1") || full(r))
                continue;
            User driver = users.get(r.Driverid);
            // The driver's last position; the ride's start while none is known.
            String dLat = driver.Lat != null ? driver.Lat : r.StartLat, dLng = driver.Lat != null ? driver.Lng : r.StartLng;
            distance.put(r, StubServer.haversine(Double.parseDouble(dLat), Double.parseDouble(dLng), lat, lng));
            found.add(r);
        }
        Collections.sort(found, new Comparator<Ride>() {
            public int compare(Ride a, Ride b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        List<Object> list = new ArrayList<>();
        for (Ride r : found) {
            Map<String, Object> ride = rideJson(r);
            ride.put("DriverInfo", obj("Gender", users.get(r.Driverid).Gender));
            ride.put("Time", StubServer.durationText(Math.round(distance.get(r) / StubServer.SPEED)));
            list.add(ride);
        }
        return list;
    }

    private Object passengerRequest(Map<String, String> p) {
        User u = users.get(p.get("P_Id"));
        Ride r = rides.get(p.get("Ride_Id"));
        if (u == null || r == null)
            return result("Error");
        Seat old = seat(r.Id, u.Id);
        if (old != null && old.Status.equals("0"))
            return result("RepeatError");
        Seat s = new Seat();
        s.Rid = r.Id;
        s.Pid = u.Id;
        s.Amount = p.get("Amount");
        s.StartLat = p.get("StartLat");
        s.StartLng = p.get("StartLng");
        s.EndLat = p.get("EndLat");
        s.EndLng = p.get("EndLng");
        s.Start_Add = p.get("Start_Address");
        s.End_Add = p.get("End_Address");
        seats.add(s);
        push(r.Driverid, obj("From", "Passenger", "Title", "Request", "P_id", s.Pid, "R_id", s.Rid, "Amount", s.Amount,
                "Location", location(u, true), "StartLat", s.StartLat, "StartLng", s.StartLng, "EndLat", s.EndLat,
                "EndLng", s.EndLng, "Start_Add", s.Start_Add, "End_Add", s.End_Add,
                "PassengerInfo", obj("Gender", u.Gender, "GovId", u.LicenseNo)));
        return ok();
    }

    private Object getRideRequests(Map<String, String> p) {
        if (!rides.containsKey(p.get("Id")))
            return result("Error");
        List<Object> list = new ArrayList<>();
        for (Seat s : seats)
            if (s.Rid.equals(p.get("Id")) && s.Status.equals("0")) {
                User u = users.get(s.Pid);
                list.add(obj("Rid", s.Rid, "Pid", s.Pid, "Amount", s.Amount, "Location", location(u, false),
                        "StartLat", s.StartLat, "StartLng", s.StartLng, "EndLat", s.EndLat, "EndLng", s.EndLng,
                        "Start_Add", s.Start_Add, "End_Add", s.End_Add,
                        "PassengerInfo", obj("Gender", u.Gender, "GovId", u.LicenseNo)));
            }
        return list;
    }

    private Object driverResponseConfirm(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        Ride r = rides.get(s.Rid);
        if (full(r))
            return result("LimitError");
        s.Status = "1";
        s.Amount = p.get("Amount");
        push(s.Pid, obj("From", "Driver", "Title", "DriverConfirm", "Amount", s.Amount, "RideInfo", rideInfo(r, s)));
        return ok();
    }

    private Object driverResponseNegotiate(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.DriverAmount = p.get("Amount");
        push(s.Pid, obj("From", "Driver", "Title", "Response", "Amount", s.DriverAmount,
                "RideInfo", rideInfo(rides.get(s.Rid), s)));
        return ok();
    }

    private Object passengerResponseConfirm(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        Ride r = rides.get(s.Rid);
        if (full(r))
            return result("LimitError");
        s.Status = "1";
        s.Amount = s.DriverAmount != null ? s.DriverAmount : p.get("Amount");
        push(r.Driverid, obj("From", "Passenger", "Title", "PassengerConfirm", "P_id", s.Pid));
        return ok();
    }

    private Object cancelRequest(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null || !s.Status.equals("0"))
            return result("Error");
        seats.remove(s);
        return ok();
    }

    private Object recoverRideforPassenger(Map<String, String> p) {
        for (int i = seats.size() - 1; i >= 0; i--) {
            Seat s = seats.get(i);
            Ride r = rides.get(s.Rid);
            if (s.Pid.equals(p.get("Id")) && seated(s) && r.Status.equals("1")) {
                Map<String, Object> ride = rideJson(r);
                @SuppressWarnings("unchecked")
                Map<String, Object> vehicleInfo = (Map<String, Object>) ride.get("VehicleInfo");
                vehicleInfo.put("Distance", r.Distance);
                vehicleInfo.put("Duration", r.Duration);
                return ok("RideInfo", ride, "Status", s.Status, "CapacityFull", r.CapacityFull, "Amount", s.Amount);
            }
        }
        return result("Error");
    }

    private Object passengerIn(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.Status = "In";
        s.Pick_Timestamp = now();
        return ok();
    }

    private Object passengerOut(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.Status = "Out";
        s.Drop_Timestamp = now();
        push(rides.get(s.Rid).Driverid, obj("From", "Passenger", "Title", "PassengerOut", "P_id", s.Pid, "R_id", s.Rid,
                "Start", s.Pick_Timestamp, "End", s.Drop_Timestamp));
        return ok();
    }

    private Object passengerAbort(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.Status = "Abort";
        s.Drop_Timestamp = now();
        push(rides.get(s.Rid).Driverid, obj("From", "Passenger", "Title", "AbortedRide", "PassengerId", s.Pid));
        return ok();
    }

    private Object passengerFeedback(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.Message = p.get("Message");
        s.Rating = p.get("Rating");
        s.Rating_v = p.get("Rating_v");
        s.Rating_d = p.get("Rating_d");
        return ok();
    }

    /** Every passenger who was seated in the ride and not removed from it. */
    private Object getRidePassengers(Map<String, String> p) {
        if (!rides.containsKey(p.get("Id")))
            return result("Error");
        List<Object> list = new ArrayList<>();
        for (Seat s : seats)
            if (s.Rid.equals(p.get("Id")) && !s.Status.equals("0") && !s.Status.equals("Removed"))
                list.add(obj("Rid", s.Rid, "Pid", s.Pid, "Amount", s.Amount, "Location", location(users.get(s.Pid), false),
                        "StartLat", s.StartLat, "StartLng", s.StartLng, "EndLat", s.EndLat, "EndLng", s.EndLng,
                        "Start_Add", s.Start_Add, "End_Add", s.End_Add, "Status", s.Status, "Rating", s.Rating,
                        "BRating", s.BRating));
        return list;
    }

    private Object ridePassengerLocations(Map<String, String> p) {
        if (!rides.containsKey(p.get("Id")))
            return result("Error");
        List<Object> list = new ArrayList<>();
        for (Seat s : seats) {
            User u = users.get(s.Pid);
            if (s.Rid.equals(p.get("Id")) && seated(s) && u.Lat != null)
                list.add(obj("Pid", s.Pid, "Location", obj("Lat", u.Lat, "Lng", u.Lng)));
        }
        return list;
    }

    private Object ratePassenger(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.BRating = p.get("Rating");
        s.Behaviour = p.get("Behaviour");
        return ok();
    }

    private Object removePassenger(Map<String, String> p) {
        Seat s = seat(p.get("Rid"), p.get("Pid"));
        if (s == null)
            return result("Error");
        s.Status = "Removed";
        push(s.Pid, obj("From", "Driver", "Title", "Remove"));
        return ok();
    }

    private Object updateRideCapacity(Map<String, String> p) {
        Ride r = rides.get(p.get("RideId"));
        if (r == null)
            return result("Error");
        r.CapacityFull = p.get("CapacityFull");
        return ok();
    }

    private Object driverCompleteRide(Map<String, String> p) {
        Ride r = rides.get(p.get("Rid"));
        if (r == null)
            return result("Error");
        for (Seat s : seats)
            if (s.Rid.equals(r.Id) && (s.Status.equals("In") || s.Status.equals("Out")) && s.BRating.isEmpty())
                return result("RateError");
        r.Status = "Completed";
        r.End_Timestamp = now();
        return ok();
    }

    private Object driverCancelRide(Map<String, String> p) {
        Ride r = rides.get(p.get("Rid"));
        if (r == null)
            return result("Error");
        r.Status = "Cancelled";
        r.End_Timestamp = now();
        for (Seat s : seats)
            if (s.Rid.equals(r.Id) && seated(s))
                push(s.Pid, obj("From", "Driver", "Title", "DriverCanceledRide"));
        return ok();
    }

    private Object getDriverRides(Map<String, String> p) {
        if (!users.containsKey(p.get("Id")))
            return result("Error");
        List<Object> list = new ArrayList<>();
        for (Ride r : rides.values())
            if (r.Driverid.equals(p.get("Id")))
                list.add(rideJson(r));
        return list;
    }

    private Object getPassengerRides(Map<String, String> p) {
        if (!users.containsKey(p.get("Id")))
            return result("Error");
        List<Object> list = new ArrayList<>();
        for (Seat s : seats)
            if (s.Pid.equals(p.get("Id")) && !s.Status.equals("0")) {
                Map<String, Object> ride = rideInfo(rides.get(s.Rid), s);
                ride.put("Pick_Timestamp", s.Pick_Timestamp);
                ride.put("Drop_Timestamp", s.Drop_Timestamp);
                list.add(ride);
            }
        return list;
    }

    // ---- broadcasts ----

    private Object sendBroadcastMessage(Map<String, String> p) {
        User admin = users.get(p.get("UserId"));
        if (admin == null || !admin.MobileNo.equals(ADMIN_MOBILE))
            return result("Error");
        Map<String, Object> b = obj("msg_title", p.get("msg_title"), "msg_message", p.get("msg_message"), "msg_timestamp", now());
        broadcasts.add(b);
        for (User u : users.values()) {
            Map<String, Object> message = obj("From", "ADMIN");
            message.putAll(b);
            push(u.Id, message);
        }
        return ok();
    }
}
