// Stand-in for the ad SDK's ad model: no fields are read.
package admodel

class adVOParcel
